package com.dralenex.vsprintlogplugin;

import android.os.Build;

import io.flutter.embedding.engine.g.a;
import io.flutter.plugin.common.i;
import io.flutter.plugin.common.j;
import io.flutter.plugin.common.l;

/**
 * Flutter plugin for the "vsprintlogplugin" channel; each method name maps to one handler, and
 * arguments are read by key from the call.
 */
public class VsprintlogpluginPlugin implements  a, j.c_2 {
  private int EnablePrintLog(i call) {

    String path = call.a("Path");
    Integer ent = call.a("Enable");

    // The Integer from the call is passed on unchanged, so a missing "Enable" argument reaches the
    // JNI call as null.
    int status = LogPluginJNI.EnablePrintLog(path, ent);
    return status;
  }

  private String LogTextEnc(i call) {

    String path = call.a("Text");

    String status = LogPluginJNI.LogTextEnc(path);
    return status;
  }
  private int PrintLog(i call) {

    String path = call.a("Text");
    Integer ent = call.a("Level");
    int status = LogPluginJNI.PrintLog(path, ent);
    return status;
  }

  private int ExitPrintLog(i call) {
    // Always reports 1 without touching the native side.
    return  1;
  }

  /** Plugin registration. */
  public static void registerWith(l.c_2 registrar) {
    final j channel = new j(registrar.d(), "vsprintlogplugin");
    channel.a(new VsprintlogpluginPlugin());
  }

  @Override
  public void onAttachedToEngine(a.b flutterPluginBinding) {
    // Same channel name as registerWith, so both registration paths serve the same method names.
    final j channel =
            new j(flutterPluginBinding.c().d(), "vsprintlogplugin");
    channel.a(new VsprintlogpluginPlugin());
  }

  @Override
  public void onMethodCall(i call, j.d_2 result) {
    if (call.a.equals("getPlatformVersion")) {
      result.a("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.a.equals("EnablePrintLog")) {
      result.a(EnablePrintLog(call));
    } else if (call.a.equals("PrintLog")) {
      result.a(PrintLog(call));
    } else if (call.a.equals("LogTextEnc")) {
      result.a(LogTextEnc(call));
    } else if(call.a.equals("ExitPrintLog")) {
      result.a(ExitPrintLog(call));
    } else {
      // An unmatched method name is answered as not implemented rather than with an error.
      result.a();
    }
  }

  @Override
  public void onDetachedFromEngine(a.b binding) {
  }
}

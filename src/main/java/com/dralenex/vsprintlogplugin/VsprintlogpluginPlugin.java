/*
 * Dispatches Flutter method-channel calls on the channel "vsprintlogplugin" by method name. The
 * logging calls read named arguments from the MethodCall, pass them to LogPluginJNI and send each
 * native return value back through result.success. Registration through registerWith or
 * onAttachedToEngine makes a new handler instance, and the handler keeps no fields, so calls share
 * no state here.
 */
package com.dralenex.vsprintlogplugin;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class VsprintlogpluginPlugin implements  FlutterPlugin, MethodChannel.MethodCallHandler {
  private int EnablePrintLog(MethodCall call) {

    // call.argument returns null for an absent key, and no check is made before the native call.
    String path = call.argument("Path");
    Integer enable = call.argument("Enable");

    return LogPluginJNI.EnablePrintLog(path, enable);
  }

  private String LogTextEnc(MethodCall call) {

    String text = call.argument("Text");

    return LogPluginJNI.LogTextEnc(text);
  }
  private int PrintLog(MethodCall call) {

    String text = call.argument("Text");
    Integer level = call.argument("Level");
    return LogPluginJNI.PrintLog(text, level);
  }

  private int ExitPrintLog(MethodCall call) {
    // Returns the constant 1 without reading the call or calling native code.
    return  1;
  }

  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "vsprintlogplugin");
    channel.setMethodCallHandler(new VsprintlogpluginPlugin());
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    final MethodChannel channel =
            new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "vsprintlogplugin");
    channel.setMethodCallHandler(new VsprintlogpluginPlugin());
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("EnablePrintLog")) {
      result.success(EnablePrintLog(call));
    } else if (call.method.equals("PrintLog")) {
      result.success(PrintLog(call));
    } else if (call.method.equals("LogTextEnc")) {
      result.success(LogTextEnc(call));
    } else if(call.method.equals("ExitPrintLog")) {
      result.success(ExitPrintLog(call));
    } else {
      // Any other method name is reported as not implemented, so the Dart caller gets a
      // MissingPluginException.
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
  }
}

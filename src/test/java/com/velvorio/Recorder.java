package com.velvorio;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChannelResult;
import unnamed.PlatformChannel;

/** Plays the Dart side: records each answer it gets, and each call it gets with the reply to give. */
final class Recorder implements ChannelResult, PlatformChannel.Handler {

    final List<Object> got = new ArrayList<>();
    ChannelResult reply;

    Object last() {
        return got.isEmpty() ? "none" : got.get(got.size() - 1);
    }

    @Override
    public void success(Object result) {
        got.add(result);
    }

    @Override
    public void error(String code, String message, Object details) {
        got.add("error " + code);
    }

    @Override
    public void notImplemented() {
        got.add("notImplemented");
    }

    @Override
    public void onMethodCall(String method, Object arguments, ChannelResult result) {
        got.add(method + " " + arguments);
        reply = result;
    }
}

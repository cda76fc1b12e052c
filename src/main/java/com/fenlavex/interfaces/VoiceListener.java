package com.fenlavex.interfaces;
public interface VoiceListener {}

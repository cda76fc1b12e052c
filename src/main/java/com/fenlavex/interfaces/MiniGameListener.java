package com.fenlavex.interfaces;
public interface MiniGameListener {}

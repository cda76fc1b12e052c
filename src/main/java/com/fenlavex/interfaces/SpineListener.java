package com.fenlavex.interfaces;
public interface SpineListener {}

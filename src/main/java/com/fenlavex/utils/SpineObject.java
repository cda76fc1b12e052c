package com.fenlavex.utils;
public class SpineObject {}

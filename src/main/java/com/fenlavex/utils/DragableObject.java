package com.fenlavex.utils;
public class DragableObject {}

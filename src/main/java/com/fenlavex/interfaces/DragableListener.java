package com.fenlavex.interfaces;
public interface DragableListener {}

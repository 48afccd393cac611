package com.eltera.brel;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}

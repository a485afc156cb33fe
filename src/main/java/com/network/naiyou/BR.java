package com.network.naiyou;

/**
 * Written by hand in place of the class the data binding compiler generates: the ids of the
 * binding variables the layouts declare (the Impl classes hard-code the same values).
 */
public class BR {
  public static final int _all = 0;

  public static final int click = 1;

  public static final int viewmodel = 2;
}

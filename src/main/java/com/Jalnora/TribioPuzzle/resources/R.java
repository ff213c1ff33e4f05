package com.Jalnora.TribioPuzzle.resources;

/**
 * Class which have same name with android R class 
 * use for get app image resource by resource id. 
 * id comes from generated android R class.

 */
public final class R {
    public static final class mipmap{
        // mipmap 
        public static final int app_icon= 0x7f030000;
        
    }

}

/*
 * Lazily builds one shared GuidImpl on the first getInstance call, via a holder class.
 */
package com.my.base.guid;

public class GuidFactory {
	
	public static IGuid getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
    static private final class SingletonHolder
    {
        private static final IGuid INSTANCE = new GuidImpl();
    }
}

package com.my.base.guid;

public class GuidFactory {
	
	public static IGuid getInstance()
	{
		return SingtonHolder.INSTANCE;
	}
	
    /**
     * Loaded on first getInstance call, giving one lazily created GuidImpl.
     */
    static private final class SingtonHolder
    {
        private static final IGuid INSTANCE = new GuidImpl();
    }
}

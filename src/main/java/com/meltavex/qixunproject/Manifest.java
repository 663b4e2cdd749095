package com.meltavex.qixunproject;

/* Automatically generated file. DO NOT MODIFY */
public final class Manifest 
{
    public static final class permission 
    {
        /**
         * Package-scoped permission name used for JPush message broadcasts.
         */
        public static final String JPUSH_MESSAGE="com.meltavex.qixunproject.permission.JPUSH_MESSAGE";
    }
}

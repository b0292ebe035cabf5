/*
 * Holds one static picture cache, which stays null until some code assigns it.
 */
package com.calvidex.ima;

/**
 * The picture loader that all list adapters share.
 */
public class Utility {
	public static FriendsGetProfilePics model;
}

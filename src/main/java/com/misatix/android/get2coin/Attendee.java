/*
 * Holds a user id paired with a status string, both package-private.
 */
package com.misatix.android.get2coin;

class Attendee
{
	String userid;
	String status;
}

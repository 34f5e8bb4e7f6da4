/*
 * One static raw HashMap open to all code; it is null until something assigns it.
 */
package com.zaltetor.util;

import java.util.HashMap;

public class SharedCache {

	public static HashMap cache;
}

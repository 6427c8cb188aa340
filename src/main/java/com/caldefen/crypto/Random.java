/*
 * Reads four bytes from /dev/urandom as an int on each call and scales it into a double or int
 * range.
 */
package com.caldefen.crypto;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 	Random numbers read from /dev/urandom
 */
public class Random {

	private static final String TAG = Random.class.getSimpleName();

	private static int randomInt() {
		int result = 0;
		File arc4rand;
		DataInputStream input = null;

		try {
			arc4rand = new File("/dev/urandom");
			input = new DataInputStream(new FileInputStream(arc4rand));
			result = input.readInt();
			input.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		// If the device cannot be opened or read, 0 is returned.
		return result;
	}

	public static double randomDouble(double a, double b) {
		// Masking the sign bit gives 0 to MAX_VALUE, so the result runs from a to b inclusive; r =
		// MAX_VALUE gives b.
		double r = randomInt() & Integer.MAX_VALUE;
		return r / Integer.MAX_VALUE * (b - a) + a;
	}

	public static int randomInt(int a, int b) {
		float f = a;

		/* Integer.MIN_VALUE as a double */
		double Min = Integer.MIN_VALUE;
		/* Integer.MAX_VALUE as a double */
		double Max = Integer.MAX_VALUE;

		// Shifts the int to 0 through 2^32-1 and divides by 2^32 to get [0,1), then floors; with
		// a=1 and b=6, MIN_VALUE gives 1 and MAX_VALUE gives 6.
		return (int) Math.floor((randomInt() - Min) / (Max - Min + 1) * (b - f + 1.0F) + f);
	}
}

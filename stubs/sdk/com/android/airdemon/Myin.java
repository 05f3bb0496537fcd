// Stand-in for the airdemon ad SDK, which no registry here serves: MainActivity starts it on
// create; this stand-in shows and fetches no ads.
package com.android.airdemon;

import android.content.Context;

public class Myin {

	public static void All(Context context) {
	}
}

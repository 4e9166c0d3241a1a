// Stand-in for Play services' location results.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val a_3: List<Location?>)

/** d is the status; 1000 and above means location is not available. */
class LocationAvailability(val d: Int)

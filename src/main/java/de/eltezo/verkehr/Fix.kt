/*
 * Holds one position sample: time, coordinates, accuracy, speed and heading.
 */
package de.eltezo.verkehr

data class Fix(val t:Long, val lat:Double, val lon:Double, val acc:Float, val spd:Float, val hdg:Float)

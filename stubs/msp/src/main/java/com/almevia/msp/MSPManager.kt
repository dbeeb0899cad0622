// Stand-in for the host mediation SDK that loads the adapter (not rebuilt): the types every generation shares.
package com.almevia.msp

object MSPManager {
    /** The publisher-provided id of the app's user; empty until the app sets it. */
    var ppid: String = ""
}

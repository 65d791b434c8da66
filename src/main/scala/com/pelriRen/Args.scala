/*
 * Parses four required string options, in1 through in4, and validates them at construction.
 */
package com.pelriRen

import org.rogach.scallop.ScallopConf

class Args(args: Array[String]) extends ScallopConf (args) {
 val in1 =opt[String] (required = true)
 val in2 =opt[String] (required = true)
 val in3 =opt[String] (required = true)
 val in4 =opt[String] (required = true)
 verify()
}

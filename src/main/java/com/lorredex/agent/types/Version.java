/*
 * Holds a three-part version whose parts all start as the string "0".
 */
package com.lorredex.agent.types;

public class Version {

  private String major  = null;
  private String minor  = null;
  private String patch  = null;

  public Version() {
    this.major = "0";
    this.minor = "0";
    this.patch = "0";
  }

}

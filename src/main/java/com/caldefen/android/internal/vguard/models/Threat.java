/*
 * Mutable record of a threat's type id, name and info, filled through setters. toString renders
 * all three quoted, e.g. Threat{threatTypeId='1', info='x', name='y'}.
 */
package com.caldefen.android.internal.vguard.models;

public class Threat {

  private String info;
  private String name;
  private String threatTypeId;

  public Threat() {}

  public String getInfo() {
    return info;
  }

  public String getName() {
    return name;
  }

  public String getThreatTypeId() {
    return threatTypeId;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setThreatTypeId(String threatTypeId) {
    this.threatTypeId = threatTypeId;
  }

  @Override
  public String toString() {
    return "Threat{" +
            "threatTypeId='" + threatTypeId + '\'' +
            ", info='" + info + '\'' +
            ", name='" + name + '\'' +
            '}';
  }
}

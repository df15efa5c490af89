package com.alvotro;

import java.util.Map;

/** The attributes of one object or event, as the server sends them. */
public class Entity {
  public Map<String, String> attrs;

  public Entity(Map<String, String> attrs) {
    this.attrs = attrs;
  }
}

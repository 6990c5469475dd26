package com.solbetec.app;

/**
 * Empty placeholder class.
 */
public class DataBindingTriggerClass {
  
  /**
   * Holds no state. Constructing it has no effect.
   */
  public DataBindingTriggerClass() {
    // do nothing
  }
}

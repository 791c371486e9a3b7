/*
 * Declares an empty public class with no members or behavior.
 */
package com.jaldelor.mondadorihub;

public class DataBindingTriggerClass {
}

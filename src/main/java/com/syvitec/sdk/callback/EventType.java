/*
 * Holds one callback event subscription: an attribute, a value and an optional action. The
 * callback module reads these when it merges server pushes into its list and when it picks out
 * location events.
 */
package com.syvitec.sdk.callback;

public class EventType {
      private String attribute;
      private String value;
      private String action;

      public EventType(String attribute, String value) {
            this.attribute = attribute;
            this.value = value;
      }

      public EventType(String attribute, String value, String action) {
            this.attribute = attribute;
            this.value = value;
            this.action = action;
      }

      public String getAttribute() {
            return attribute;
      }

      public String getValue() {
            return value;
      }

      public String getAction() {
            return action;
      }

      @Override
      public String toString() {
            return "EventType{" +
                    "attribute='" + attribute + '\'' +
                    ", value='" + value + '\'' +
                    ", action='" + action + '\'' +
                    '}';
      }

      /**
       * String forms of the action field that updateCallbackEventList compares with equals. An
       * entry built with the two-argument constructor has a null action.
       */
      public static class EventTypeAction {
            public static final String ADD = "add";
            public static final String DELETE = "delete";
      }
}

// Stand-in for the push service client's message (Firebase): it carries the data map and message
// id that the push host hands over.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
  private final Map<String, String> data;
  private final String messageId;

  public RemoteMessage(Map<String, String> data, String messageId) {
    this.data = data;
    this.messageId = messageId;
  }

  public Map<String, String> getData() {
    return data;
  }

  public String getMessageId() {
    return messageId;
  }
}

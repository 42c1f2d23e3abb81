/*
 * Holds one delivered message: its id, its string payload and its delivery count, read from or
 * written to a map with the keys "payload" and "deliveryCount".
 */
package io.github.bralelor.mq.entity;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * <p>
 * 消息投递内容 message Deliver id: 消息id content: 消息载荷(Map格式) key: value -> payload: {"xxx":"xxx"}
 * deliveryCount: 2
 * </p>
 *
 */
public class MsgDeliver {

  private String id;
  private String content;
  private Long deliveryCount;
  /**
   * False when the delivery count was missing or not a number; err then holds the cause and
   * deliveryCount stays null.
   */
  private boolean isValid;
  private Throwable err;

  public MsgDeliver(String id, String content, String deliveryCount) {
    this.id = id;
    this.content = content;
    this.isValid = true;
    // Parsing errors are caught rather than thrown, so callers must check isValid. For example,
    // "abc" stores a NumberFormatException, while "2" sets the count to 2.
    try {
      if (deliveryCount == null)
        throw new NullPointerException("deliveryCount is null");
      this.deliveryCount = Long.parseLong(deliveryCount);
    } catch (Exception e) {
      this.isValid = false;
      this.err = e;
    }
  }

  public MsgDeliver(String id, Map<String, String> payloadMap) {
    // Reads the same two keys that toRedisMsgBody writes, so a message rebuilt from its own map
    // keeps its payload and count.
    this(id, payloadMap.get("payload"), payloadMap.get("deliveryCount"));
  }

  public boolean isValid() {
    return isValid;
  }

  public void incrDeliveryCount() {
    // Unboxes deliveryCount, so this needs a valid instance; on one built from a bad count it
    // throws NullPointerException.
    deliveryCount++;
  }

  public Map<String, String> toRedisMsgBody() {
    // Both asserts throw IllegalArgumentException before the map is built. For example, content
    // "x" with count 3 gives payload "x" and deliveryCount "3".
    Assert.notNull(content, "content must not be null!");
    Assert.notNull(deliveryCount, "deliveryCount must not be null!");
    Map<String, String> map = new HashMap<>();
    map.put("payload", content);
    map.put("deliveryCount", String.valueOf(deliveryCount));
    return map;
  }

  public Throwable getErr() {
    return err;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public Long getDeliveryCount() {
    return deliveryCount;
  }

  public void setDeliveryCount(Long deliveryCount) {
    this.deliveryCount = deliveryCount;
  }

  @Override
  public String toString() {
    return "MsgDeliver{" +
            "id='" + id + '\'' +
            ", content='" + content + '\'' +
            ", deliveryCount=" + deliveryCount +
            ", isValid=" + isValid +
            ", err=" + err +
            '}';
  }
}

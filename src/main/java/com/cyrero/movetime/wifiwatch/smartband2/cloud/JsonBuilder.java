/*
 * Assembles a JSON object string from key/value pairs kept in insertion order. addValue collects
 * the values and turns repeated keys into arrays. toString serializes them: it quotes strings,
 * expands lists into arrays and nests other builders through their own toString.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonBuilder {

  private Map<String, Object> fields = new LinkedHashMap<String, Object>();

  public JsonBuilder() {
    super();
  }

  public void put(String key, String value) {
    addValue(key, value);
  }

  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("{");
    int index = 0;
    for (String fieldName : fields.keySet()) {
      Object value = fields.get(fieldName);
      if (index > 0) {
        buffer.append(",");
      }
      appendKey(buffer, fieldName);
      if (value instanceof String) {
        appendString(buffer, (String) value);
      } else if (value instanceof List) {
        appendList(buffer, (List<Object>) value);
      } else if (value instanceof JsonBuilder) {
        appendJson(buffer, (JsonBuilder) value);
      } else {
        appendValue(buffer, value);
      }

      index++;
    }
    buffer.append("}");

    String jsonString = buffer.toString();

    // reset & recycle
    buffer.setLength(0);

    return jsonString;
  }

  /**
   * A first value is stored as is, except that a JsonBuilder is wrapped in a one-element list and
   * so serializes as an array. A repeated key is removed and put back, which moves it to the end
   * of the LinkedHashMap order. For example, put("a","1"), put("b","2"), put("a","3") gives
   * {"b":"2","a":["1","3"]}.
   */
  private void addValue(String key, Object value) {
    if (!fields.containsKey(key)) {
      if (value instanceof JsonBuilder) {
        List<Object> list = new ArrayList<Object>();
        list.add(value);

        fields.put(key, list);
      } else {
        fields.put(key, value);
      }

    } else {
      Object o = fields.remove(key);
      if (o instanceof List<?>) {
        List<Object> array = (List<Object>) o;
        array.add(value);
        fields.put(key, array);
      } else {
        List<Object> array = new ArrayList<Object>();
        array.add(o);
        array.add(value);
        fields.put(key, array);
      }
    }
  }

  private void appendKey(StringBuilder buffer, String key) {
    buffer.append("\"").append(key).append("\":");
  }

  private void appendString(StringBuilder buffer, String value) {
    // JSONObject.quote adds the surrounding quotes and escapes characters such as quotes and
    // backslashes inside the value.
    buffer.append(org.json.JSONObject.quote(value));
  }

  private void appendValue(StringBuilder buffer, Object value) {
    buffer.append(value);
  }

  private void appendList(StringBuilder buffer, List<Object> array) {
    buffer.append("[");
    int length = array.size();
    for (int i = 0; i < length; ++i) {
      if (i > 0) {
        buffer.append(",");
      }
      Object value = array.get(i);
      if (value instanceof String) {
        appendString(buffer, (String) value);
      } else if (value instanceof JsonBuilder) {
        appendJson(buffer, (JsonBuilder) value);
      } else {
        appendValue(buffer, value);
      }
    }
    buffer.append("]");
  }

  private void appendJson(StringBuilder buffer, JsonBuilder builder) {
    buffer.append(builder.toString());
  }

}

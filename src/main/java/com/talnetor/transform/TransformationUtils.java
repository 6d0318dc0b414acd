/*
 * Turns a Jolt object tree, such as transformJSON's result, back into JSON text.
 */
package com.talnetor.transform;

import com.bazaarvoice.jolt.JsonUtils;

public class TransformationUtils {
  public static String getJSONString(Object jsonObject) {
    return JsonUtils.toJsonString(jsonObject);
  }
}

/*
 * Loads a Jolt chain spec from a file once, then applies that chain to each JSON byte array and
 * returns the transformed object tree.
 */
package com.talnetor.transform;

import com.bazaarvoice.jolt.Chainr;
import com.bazaarvoice.jolt.JsonUtils;

public class JSONTransformer {
  private Chainr chainr;
  
  public JSONTransformer(String specPath) {
    // Load the transformation chain.
    Object chainrSpecJSON = JsonUtils.filepathToObject(specPath);
    chainr = Chainr.fromSpec( chainrSpecJSON );
  }
  
  public Object transformJSON(byte[] srcJSON) {
    // Transform the source JSON
    Object inputJSON = JsonUtils.jsonToObject(new String(srcJSON)); 
    return chainr.transform(inputJSON);  
  }
}

package com.talnetor.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JSONTransformerTest {

    @Test
    void shiftsBySpecFile() {
        JSONTransformer transformer = new JSONTransformer("src/test/resources/order-spec.json");
        Object output = transformer.transformJSON(
                "{\"order\":{\"id\":\"A7\",\"items\":[{\"sku\":\"X1\"},{\"sku\":\"Y2\"}]}}".getBytes());
        assertEquals("{\"orderId\":\"A7\",\"skus\":[\"X1\",\"Y2\"]}", TransformationUtils.getJSONString(output));
    }
}

/*
 * Accepts POSTed JSON at "reply", reads its "type" field, and binds the body to a request bean
 * chosen by that field. Only a "chooseApp" request yields a real answer, the package name of its
 * first listed app; every other path returns "--".
 */
package com.pax.nebula;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pax.nebula.bean.ChooseAppRequest;
import com.pax.nebula.bean.MessageRequest;
import com.pax.nebula.sdk.QueryAppData;
import com.pax.nebula.util.LogUtil;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HttpTest {
    @PostMapping("reply")
    String reply(@RequestBody String json) {
        LogUtil.d("Http reply -->" + json);
        ObjectMapper objMapper = new ObjectMapper();
        try {
            JsonNode jsonNode = objMapper.readTree(json);
            // path() never returns null, so a missing "type" gives an empty string here and the
            // request falls to the message branch.
            String type =  jsonNode.path("type").asText();
 
            if(type.equals("chooseApp")) {
                ChooseAppRequest chooseAppRequest = objMapper.readValue(json, ChooseAppRequest.class);
                // Only the first entry counts; an empty or missing list gets "--".
                if (chooseAppRequest.getValue() == null || chooseAppRequest.getValue().isEmpty()) {
                    return "--";
                }
                QueryAppData queryAppData =  chooseAppRequest.getValue().get(0);
                return queryAppData.getPackageName();
            } else {
                MessageRequest messageRequest = objMapper.readValue(json, MessageRequest.class);
                LogUtil.d("reply message <-- " + messageRequest.toString());
                return "--";
            }

        } catch (JsonProcessingException e) {
            // A parse or binding failure is printed and then falls through to the "--" return
            // below.
            e.printStackTrace();
        }
        return "--";
    }
    
}

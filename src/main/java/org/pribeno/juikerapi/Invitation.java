/*
 * Jackson-mapped message carrying one invitor string and a set of invitee strings. main builds a
 * sample and prints it as indented JSON.
 */
package org.pribeno.juikerapi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Null fields are left out of the JSON. Jackson also writes an action property holding the type
 * name, and reads it back to choose the type.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "action", use = JsonTypeInfo.Id.NAME)
public class Invitation {
    public String invitor;
    public Set<String> invitee;

    /**
     * The annotations bind the JSON keys invitor and invitee to these parameters, so Jackson can
     * build an instance without a no-arg constructor.
     */
    public Invitation(@JsonProperty("invitor") String body, @JsonProperty("invitee") Set<String> friends) {
        this.invitor = body;
        this.invitee = friends;
    }

    public static void main(String[] args) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // A HashSet has no fixed iteration order, so the two invitees may print in either order.
        Set<String> hs = new HashSet<String>() {{
            add("0900000001");
            add("0900000002");
        }};
        Invitation i = new Invitation("0900000003", hs);
        System.out.println(mapper.writeValueAsString(i));
    }
}

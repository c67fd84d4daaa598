/*
 * Checks what Invitation.main prints. System.out is swapped for a UTF-8 buffer and restored in
 * finally, and the captured text is parsed with Jackson to compare the action, invitor and
 * invitees.
 */
package org.pribeno.juikerapi;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.Test;

public class InvitationTest {

	@Test
	public void mainPrintsTheInvitationAsIndentedJson() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Invitation.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString("UTF-8");
		// A newline followed by two spaces before the key shows the JSON is indented rather than
		// printed on one line.
		assertEquals(true, printed.contains("\n  \"invitor\""));
		JsonNode json = new ObjectMapper().readTree(printed);
		assertEquals("Invitation", json.get("action").asText());
		assertEquals("0900000003", json.get("invitor").asText());
		// The invitees are compared as a set, so their order in the array does not matter.
		HashSet<String> invitees = new HashSet<String>();
		for (JsonNode n : json.get("invitee")) {
			invitees.add(n.asText());
		}
		assertEquals(new HashSet<String>(Arrays.asList("0900000001", "0900000002")), invitees);
	}
}

package org.pribeno.juikerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JuikerApiTest {

	@Test
	public void encryptedFormDecryptsToTheSameText() {
		String text = "func=createAccount\r\nownernum=0912345678\r\nlang=en\r\n";
		String enc = JuikerApi.RC4_Base64.getencrypt(text);
		assertNotEquals(text, enc.substring(7));
		assertEquals(text, JuikerApi.RC4_Base64.getdecrypt(enc));
	}
}

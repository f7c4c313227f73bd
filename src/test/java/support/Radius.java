/*
 * Builds raw RADIUS packets byte by byte and reads the replies. The attr, ip and cisco helpers
 * make type-length-value attributes. packet lays out the 20-byte header, appends the attributes
 * and fills in the total length, then access or accounting fill the 16 authenticator bytes.
 * Replies are read as a code plus a flat list of attribute values.
 */
package support;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds RADIUS requests as a gateway sends them and reads the replies.
 */
public class Radius {

	public static byte[] attr(int type, String value) {
		return attr(type, value.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] attr(int type, int value) {
		// Big-endian: 7 becomes 00 00 00 07, an attribute of length 6.
		return attr(type, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	public static byte[] ip(int type, String dotted) throws Exception {
		return attr(type, InetAddress.getByName(dotted).getAddress());
	}

	public static byte[] attr(int type, byte[] value) {
		byte[] a = new byte[value.length + 2];
		a[0] = (byte) type;
		// The length byte includes the two header bytes, so a 4-byte value gives 6, and values
		// longer than 253 bytes cannot be expressed.
		a[1] = (byte) a.length;
		System.arraycopy(value, 0, a, 2, value.length);
		return a;
	}

	/** A Cisco (vendor 9) attribute. */
	public static byte[] cisco(int type, String value) {
		byte[] v = value.getBytes(StandardCharsets.UTF_8);
		byte[] a = new byte[v.length + 8];
		// Vendor-Specific type 26 carries a four-byte vendor id (bytes 2–4 zero, byte 5 is 9) and
		// then a sub-attribute with its own type and length; for "ab" the outer length is 10 and
		// the inner 4.
		a[0] = 26;
		a[1] = (byte) a.length;
		a[5] = 9;
		a[6] = (byte) type;
		a[7] = (byte) (v.length + 2);
		System.arraycopy(v, 0, a, 8, v.length);
		return a;
	}

	/** An Accounting-Request (code 4) with the authenticator computed from the shared secret. */
	public static DatagramPacket accounting(String secret, byte[]... attributes) throws Exception {
		byte[] data = packet(4, attributes);
		// The digest covers the packet with its authenticator still zero, then the secret, and
		// replaces those zeros, as accounting requests require.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(data);
		md5.update(secret.getBytes(StandardCharsets.UTF_8));
		System.arraycopy(md5.digest(), 0, data, 4, 16);
		// exchange overwrites this address and port before sending.
		return new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 40000);
	}

	/** An Access-Request (code 1) with a fixed request authenticator. */
	public static DatagramPacket access(byte[]... attributes) throws Exception {
		byte[] data = packet(1, attributes);
		for (int i = 4; i < 20; i++) {
			// Bytes 4–19 become 28, 35, …, 133, the same on every call.
			data[i] = (byte) (i * 7);
		}
		return new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 40000);
	}

	private static byte[] packet(int code, byte[]... attributes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(code);
		// Identifier 42 for every request.
		out.write(42);
		out.write(0);
		out.write(0);
		out.writeBytes(new byte[16]);
		for (byte[] a : attributes) {
			out.writeBytes(a);
		}
		byte[] data = out.toByteArray();
		// The big-endian length is written only after all attributes are in; a request holding
		// just User-Name "u" is 20 + 3 = 23 bytes.
		data[2] = (byte) (data.length >> 8);
		data[3] = (byte) data.length;
		return data;
	}

	public static int code(DatagramPacket reply) {
		// Masking yields the unsigned code, such as 2 accept, 3 reject, 5 accounting response.
		return reply.getData()[0] & 0xff;
	}

	/** The string values of the reply's attributes, vendor-specific ones included. */
	public static List<String> values(DatagramPacket reply) {
		List<String> values = new ArrayList<String>();
		byte[] d = reply.getData();
		// Parsing stops at the length in the header, not at the end of the 4096-byte receive
		// buffer.
		int length = ((d[2] & 0xff) << 8) | (d[3] & 0xff);
		for (int i = 20; i + 1 < length;) {
			int type = d[i] & 0xff, len = d[i + 1] & 0xff;
			if (type == 26) {
				// The text after the 8-byte vendor wrapper; vendor id and sub-type are dropped.
				values.add(new String(d, i + 8, len - 8, StandardCharsets.UTF_8));
			} else if (type == 27 || len == 6) {
				// Type 27, or any attribute with a 4-byte value, is shown as type=number, so
				// 4-byte text values also appear in this form.
				values.add(type + "=" + (((d[i + 2] & 0xff) << 24) | ((d[i + 3] & 0xff) << 16) | ((d[i + 4] & 0xff) << 8) | (d[i + 5] & 0xff)));
			} else {
				values.add(new String(d, i + 2, len - 2, StandardCharsets.UTF_8));
			}
			// Advancing by at least 2 keeps a zero length byte from looping forever.
			i += Math.max(len, 2);
		}
		return values;
	}
}

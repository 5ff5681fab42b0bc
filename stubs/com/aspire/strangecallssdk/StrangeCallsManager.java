// Stand-in for the strange-calls number-marking SDK. Its mark database is not available here: init
// loads a small table of marked numbers from marks.txt beside this file (number, how many people
// marked it, the mark), and a lookup finds a number's mark there, or null for an unmarked number.
package com.aspire.strangecallssdk;

import android.content.Context;

import com.aspire.strangecallssdk.bean.MarkNumber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class StrangeCallsManager {
	private static final Map<String, MarkNumber> marks = new HashMap<String, MarkNumber>();

	public static void init(Context context) {
		InputStream in = StrangeCallsManager.class.getResourceAsStream("marks.txt");
		if (in == null) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null;) {
				String[] fields = line.split("\t");
				if (fields.length == 3 && !line.startsWith("#")) {
					MarkNumber mark = new MarkNumber();
					mark.markTotal = Integer.parseInt(fields[1]);
					mark.markContent = fields[2];
					synchronized (marks) {
						marks.put(fields[0], mark);
					}
				}
			}
		} catch (IOException e) {
			// an unreadable table marks no number
		}
	}

	public static MarkNumber getMarkNumber(String number) {
		synchronized (marks) {
			return marks.get(number);
		}
	}
}

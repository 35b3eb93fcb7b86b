// Stand-in for the remote core-clearing system's ledger: balance, debit and credit of an external
// subject of a product on a day. It holds what AccMerge was pushed in this run, over the lines of the
// file named by the setting corecls.ledger (system property or brabelor.properties), read on each
// call: "product,date,subject,balance,debit,credit" (date yyyy-MM-dd); a line that starts with '#'
// is a comment.
package corecls.service.impl;

import com.brabelor.framework.settings.PlatformSettings;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

final class CoreLedger {
	private static final Map<String, BigDecimal[]> PUSHED = new HashMap<String, BigDecimal[]>();

	private CoreLedger() {
	}

	private static String key(String product, String date, String subject) {
		return product + "," + date + "," + subject;
	}

	static synchronized void post(String product, String date, String subject, BigDecimal[] book) {
		PUSHED.put(key(product, date, subject), book);
	}

	/** The subject's {balance, debit, credit}; a subject without entries stands at zero. */
	static synchronized BigDecimal[] book(String product, String date, String subject) {
		Map<String, BigDecimal[]> ledger = read();
		ledger.putAll(PUSHED);
		BigDecimal[] book = ledger.get(key(product, date, subject));
		return book != null ? book : new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
	}

	private static Map<String, BigDecimal[]> read() {
		Map<String, BigDecimal[]> ledger = new HashMap<String, BigDecimal[]>();
		String file = PlatformSettings.get("corecls.ledger");
		if (file == null || file.trim().isEmpty()) {
			return ledger;
		}
		try {
			for (String line : Files.readAllLines(Paths.get(file.trim()), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(",");
				if (f.length != 6) {
					throw new IllegalStateException("corecls.ledger " + file + ": not product,date,subject,balance,debit,credit: " + line);
				}
				ledger.put(key(f[0].trim(), f[1].trim(), f[2].trim()),
						new BigDecimal[] { new BigDecimal(f[3].trim()), new BigDecimal(f[4].trim()), new BigDecimal(f[5].trim()) });
			}
		} catch (IOException e) {
			throw new IllegalStateException("corecls.ledger unreadable: " + file, e);
		}
		return ledger;
	}

	static BigDecimal orZero(BigDecimal value) {
		return value != null ? value : BigDecimal.ZERO;
	}
}

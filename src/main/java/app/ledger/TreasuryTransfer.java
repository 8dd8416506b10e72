/*
 * Validates one treasury operation (a capital deposit, an owner drawing or a transfer between
 * accounts), then posts a two-line journal entry and appends a matching record to
 * treasuryTransactions under a shared generated id.
 */
package app.ledger;

import java.util.UUID;

import org.json.JSONObject;

public final class TreasuryTransfer implements JsonHandler {
        public final String type, account, otherAccount, note;public final long amount;public final boolean isDeposit;
        public TreasuryTransfer(String type, boolean isDeposit, String account, String otherAccount, long amount, String note) {
            this.type = type;
            this.isDeposit = isDeposit;
            this.account = account;
            this.otherAccount = otherAccount;
            this.amount = amount;
            this.note = note;
        }
        @Override public final void handleJson(JSONObject settings) throws Exception {
            // isDeposit decides the endpoints: a deposit has no source and lands in account, while
            // anything else leaves account for otherAccount. So CAPITAL needs isDeposit true, DRAW
            // needs isDeposit false with a null otherAccount, and TRANSFER needs isDeposit false.
            final String from = isDeposit ? null : account, to = isDeposit ? account : otherAccount;
            // Amount must lie between 1 and 100,000,000,000,000 inclusive.
            if (amount < 1 || amount > 100_000_000_000_000L) throw new Exception("مبلغ نامعتبر است.");
            String safeNote = (note == null ? "" : note).trim();
            if (safeNote.length() > 180) throw new Exception("شرح خیلی طولانی است.");
            if ("CAPITAL".equals(type)) {
                if (!ExportUtils.isValidAccount(to) || from != null) throw new Exception("حساب آورده معتبر نیست.");
            } else if ("DRAW".equals(type)) {
                if (!ExportUtils.isValidAccount(from) || to != null) throw new Exception("حساب برداشت معتبر نیست.");
            } else if ("TRANSFER".equals(type)) {
                if (!ExportUtils.isValidAccount(from) || !ExportUtils.isValidAccount(to) || from.equals(to)) throw new Exception("حساب‌های انتقال متفاوت نیستند.");
            } else throw new Exception("نوع عملیات نامعتبر است.");
            // Only operations that take money out of an account check its balance.
            if (from != null && ExportUtils.balanceOf(from, settings) < amount) throw new Exception("مانده کافی نیست.");
            ExportUtils.checkTreasuryState(settings);
            String id = UUID.randomUUID().toString();
            // Account 3000 is the equity side for capital deposits and owner drawings.
            String debit = "CAPITAL".equals(type) ? to : "DRAW".equals(type) ? "3000" : to;
            // Example: a DRAW of 500 from account X debits 3000 by 500 and credits X by 500.
            String credit = "CAPITAL".equals(type) ? "3000" : from;
            Ledger.postJournalEntry(settings, "TREASURY_" + type, id, type + " " + safeNote,
                    Ledger.debitLine(amount, debit), Ledger.creditLine(amount, credit));
            // Missing endpoints are stored as empty strings.
            JSONObject transaction = new JSONObject().put("id", id).put("type", type)
                    .put("from", from == null ? "" : from).put("to", to == null ? "" : to).put("amount", amount)
                    .put("note", safeNote).put("createdAt", System.currentTimeMillis());
            settings.getJSONArray("treasuryTransactions").put(transaction);
        }
    }

/*
 * Keeps a double-entry ledger inside a JSONObject: a chart of accounts under "chartOfAccounts", a
 * journal array under "journal" and a counter under "ledgerSequence". Seeding adds five root
 * groups and the fixed system accounts, then validates the whole chart. Initialization, balance
 * computation and the chart report all seed first, so even reading methods may write missing
 * accounts into the ledger. postJournalEntry checks lines against the chart, rejects unbalanced or
 * repeated (type, sourceId) entries, then numbers and appends the entry. computeBalances replays
 * the journal, rechecks every stored entry, and its per-account totals feed the chart, trial
 * balance and prefix-sum reports.
 */
package app.ledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and made only of static members, so it is used without instances; every method takes
 * the ledger object to read or change.
 */
public abstract class Ledger {

    /**
     * Fixed postable accounts that seeding always adds. Insertion order sets the order of rows in
     * computeBalances and the trial balance, and the first digit of each key picks both the parent
     * root and the category.
     */
    public static final LinkedHashMap systemAccountTitles = new LinkedHashMap();

    /**
     * Indexed by root code minus one: root "1" uses index 0, and so on up to root "5" at index 4.
     */
    public static final String[] categoryNames = new String[]{"دارایی", "بدهی", "سرمایه", "درآمد", "هزینه"};
    static {
        systemAccountTitles.put("1000", "صندوق و دریافت نقدی");
        systemAccountTitles.put("1010", "حساب بانکی");
        systemAccountTitles.put("1100", "حساب‌های دریافتنی");
        systemAccountTitles.put("1200", "موجودی کالا");
        systemAccountTitles.put("2100", "حساب‌های پرداختنی");
        systemAccountTitles.put("2200", "مالیات فروش پرداختنی");
        systemAccountTitles.put("3000", "سرمایه/تعدیلات افتتاحیه");
        systemAccountTitles.put("4000", "درآمد فروش");
        systemAccountTitles.put("5000", "بهای کالای فروخته‌شده");
        systemAccountTitles.put("5100", "هزینه‌های عملیاتی");
        systemAccountTitles.put("5200", "کسری/ضایعات موجودی");
    }

    /**
     * Seeding calls this on every run, so it must be idempotent. An existing row with the same
     * code is kept as is, even if its title or flags differ, and each new row is marked as a
     * system account.
     */
    public static void addAccountIfAbsent(JSONArray a, String code, String title,
                                           String parent, String category, int depth,
                                           boolean postable) throws JSONException {
        if (findAccount(a, code) != null) return;
        a.put(createAccount(code, title, parent, category, depth, postable, true));
    }

    /**
     * New accounts always start active; postJournalEntry refuses lines on accounts whose "active"
     * is false.
     */
    public static JSONObject createAccount(String code, String title, String parent, String category, int depth, boolean postable, boolean system) throws JSONException {
        return new JSONObject()
                .put("code", code)
                .put("title", title)
                .put("parent", parent)
                .put("category", category)
                .put("depth", depth)
                .put("postable", postable)
                .put("active", true)
                .put("system", system);
    }

    /**
     * Net is debits minus credits. For example, 500 debit and 200 credit prints the debit label
     * with 300, and 200 debit and 500 credit prints the credit label with 300. A zero net still
     * shows the debit label. Each depth level beyond 1 indents by two spaces. Non-postable group
     * rows show only code and title.
     */
    public static String formatChartOfAccounts(JSONObject ledger) throws Exception {
        seedChartOfAccounts(ledger);
        LinkedHashMap b = computeBalances(ledger);
        JSONArray a = ledger.getJSONArray("chartOfAccounts");
        StringBuilder sb = new StringBuilder("کدینگ حساب‌ها و مانده مستقیم هر حساب\n");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            String code = j.getString("code");
            long[] x = (long[]) b.get(code);
            long net = x == null ? 0 : Math.subtractExact(x[0], x[1]);
            sb.append("\n");
            for (int d = 1; d < j.optInt("depth"); d++) sb.append("  ");
            sb.append(code).append(" · ").append(j.optString("title"))
              .append(j.optBoolean("postable") ? "  [" + (net >= 0 ? "بدهکار " : "بستانکار ") + Math.abs(net) + "]" : "");
        }
        return sb.toString();
    }

    /**
     * The arguments come in (amount, account) order, but JournalLine is built as (account, debit,
     * credit), with zero on the debit side.
     */
    public static JournalLine creditLine(long amount, String account)throws Exception{return new JournalLine(account,0,amount);}

    public static JournalLine debitLine(long amount,String account)throws Exception{return new JournalLine(account,amount,0);}

    /**
     * A value under "journal" that is not an array is replaced with an empty one. Numbering starts
     * at 1, and a stored counter below 1 is rejected before anything is seeded.
     */
    public static void ensureLedgerInitialized(JSONObject ledger)throws Exception{
        if(ledger.optJSONArray("journal")==null)ledger.put("journal",new JSONArray());
        if(!ledger.has("ledgerSequence"))ledger.put("ledgerSequence",1L);
        if(ledger.getLong("ledgerSequence")<1)throw new Exception("دنباله اسناد حسابداری خراب است.");
        seedChartOfAccounts(ledger);
    }

    /**
     * For system code "2200", the first digit gives parent "2" and categoryNames[1]. Roots are
     * added before the system accounts, so validateChart finds every parent. Validation runs on
     * every call, so a damaged chart makes every caller of seeding fail.
     */
    public static void seedChartOfAccounts(JSONObject ledger)throws Exception{
        JSONArray a=ledger.optJSONArray("chartOfAccounts");
        if(a==null){a=new JSONArray();ledger.put("chartOfAccounts",a);}    
        String[] c=categoryNames;
        addAccountIfAbsent(a,"1","دارایی‌ها","",c[0],1,false);
        addAccountIfAbsent(a,"2","بدهی‌ها","",c[1],1,false);
        addAccountIfAbsent(a,"3","سرمایه","",c[2],1,false);
        addAccountIfAbsent(a,"4","درآمد","",c[3],1,false);
        addAccountIfAbsent(a,"5","هزینه‌ها و بهای تمام‌شده","",c[4],1,false);
        for(Object o:systemAccountTitles.entrySet()){
            java.util.Map.Entry e=(java.util.Map.Entry)o;
            String k=(String)e.getKey();
            String y=c[Integer.parseInt(k.substring(0,1))-1];
            addAccountIfAbsent(a,k,(String)e.getValue(),k.substring(0,1),y,2,true);
        }
        validateChart(ledger);
    }

    /**
     * Linear scan that returns the first row with a matching code and skips entries that are not
     * objects; it returns null for a missing array or an unknown code.
     */
    public static JSONObject findAccount(JSONArray a,String code){
        if(a==null)return null;
        for(int i=0;i<a.length();i++){
            JSONObject j=a.optJSONObject(i);
            if(j!=null&&code.equals(j.optString("code")))return j;
        }
        return null;
    }

    /**
     * Lists newest first, at most 30 entries. With 45 entries, it walks indexes 44 down to 15. It
     * does not validate entries, and it shows each side of a line only when that side is positive.
     */
    public static String formatJournal(JSONObject ledger){
        JSONArray j=ledger.optJSONArray("journal");
        if(j==null||j.length()==0)return "هنوز سند حسابداری جدید ثبت نشده است.";
        StringBuilder s=new StringBuilder("دفتر روزنامه — ۳۰ سند اخیر\n");
        for(int i=j.length()-1;i>=Math.max(0,j.length()-30);i--){
            JSONObject e=j.optJSONObject(i);if(e==null)continue;
            s.append("\n").append(e.optString("no")).append(" — ").append(e.optString("memo")).append("\n");
            JSONArray z=e.optJSONArray("lines");
            if(z!=null)for(int k=0;k<z.length();k++){
                JSONObject l=z.optJSONObject(k);if(l==null)continue;
                String code=l.optString("account");
                String n=(String)systemAccountTitles.get(code);
                if(n==null){JSONObject acc=findAccount(ledger.optJSONArray("chartOfAccounts"),code);if(acc!=null)n=acc.optString("title",code);else n=code;}
                s.append(n).append("  ");
                if(l.optLong("debit")>0)s.append("بد ").append(l.optLong("debit"));
                if(l.optLong("credit")>0)s.append("بس ").append(l.optLong("credit"));
                s.append("\n");
            }
        }
        return s.toString();
    }

    /**
     * Matching is by string prefix over postable codes. For example, "1" sums nets for 1000, 1010,
     * 1100 and 1200, and "10" sums only 1000 and 1010. Sums use exact arithmetic, so overflow
     * throws instead of wrapping.
     */
    public static long sumBalanceByPrefix(String prefix,JSONObject ledger)throws Exception{
        if(!prefix.matches("[0-9]{1,10}"))throw new Exception("پیشوند کد حساب نامعتبر است.");
        long t=0;LinkedHashMap b=computeBalances(ledger);
        for(Object o:b.entrySet()){java.util.Map.Entry e=(java.util.Map.Entry)o;if(((String)e.getKey()).startsWith(prefix)){long[]x=(long[])e.getValue();t=Math.addExact(t,Math.subtractExact(x[0],x[1]));}}
        return t;
    }

    // Converts Persian and Arabic-Indic digits to ASCII digits and trims the result.
    public static String normalizeDigits(String s){if(s==null)return "";StringBuilder o=new StringBuilder();for(int i=0;i<s.length();i++){char c=s.charAt(i);if(c>=1776&&c<=1785)c=(char)('0'+c-1776);else if(c>=1632&&c<=1641)c=(char)('0'+c-1632);o.append(c);}return o.toString().trim();}

    /**
     * All checks run before the ledger is changed beyond initialization, so a rejected entry
     * leaves no number used and no journal row. An "active" flag that is missing counts as active.
     */
    public static void postJournalEntry(JSONObject ledger,String type,String sourceId,String memo,JournalLine...ln)throws Exception{
        ensureLedgerInitialized(ledger);
        if(sourceId==null||sourceId.isEmpty())throw new Exception("شناسه مرجع سند الزامی است.");
        if(ln.length<2)throw new Exception("سند باید حداقل دو آرتیکل داشته باشد.");
        JSONArray arr=new JSONArray();long dt=0,ct=0;
        for(JournalLine j:ln){String code=j.accountCode;JSONObject a=findAccount(ledger.optJSONArray("chartOfAccounts"),code);String name=j.accountCode;
            if(a==null||!a.optBoolean("postable")||!a.optBoolean("active",true))throw new Exception("حساب "+name+" وجود ندارد یا ثبت مستقیم در آن مجاز نیست.");
            long d=j.debit;dt=Math.addExact(dt,d);long c=j.credit;ct=Math.addExact(ct,c);arr.put(new JSONObject().put("account",name).put("debit",d).put("credit",c));}
        // Totals must match and be nonzero. Per-line sign rules are enforced by JournalLine's
        // constructor, and computeBalances checks them again.
        if(dt==0||dt!=ct)throw new Exception("سند حسابداری نامتوازن است.");
        // Only the same type with the same sourceId is treated as a duplicate. This lets postSale
        // post both SALE and SALE_COST under one sourceId.
        JSONArray journal=ledger.getJSONArray("journal");
        for(int i=0;i<journal.length();i++){JSONObject e=journal.getJSONObject(i);if(sourceId.equals(e.optString("sourceId"))&&type.equals(e.optString("type")))throw new Exception("ثبت تکراری سند مالی ممنوع است.");}
        // The stored counter is the number for this entry. It is advanced before the append, so
        // numbers are not reused; computeBalances later requires them to be unique.
        long no=ledger.getLong("ledgerSequence");
        ledger.put("ledgerSequence",Math.addExact(no,1));
        journal.put(new JSONObject().put("no","RJ-"+no).put("type",type).put("sourceId",sourceId)
          .put("memo",memo).put("createdAt",System.currentTimeMillis()).put("lines",arr)
          .put("debitTotal",dt).put("creditTotal",ct));
    }

    /**
     * Amounts of zero or below are skipped. For example, cash 700, ar 400, rev 1000 and tax 100
     * give debits of 1100 and credits of 1100. The cash account is checked only when cash is
     * positive. If the debits and credits do not match, postJournalEntry rejects the sale before
     * any cost entry is tried.
     */
    public static void postSale(JSONObject l,String sourceId,long cash,long ar,long rev,long tax,long cost,String cashAccount)throws Exception{
        ArrayList al=new ArrayList();
        if(cash>0){
            if(!"1000".equals(cashAccount)&&!"1010".equals(cashAccount))throw new Exception("حساب دریافت اولیه فاکتور معتبر نیست.");
            al.add(debitLine(cash,cashAccount));
        }
        if(ar>0)al.add(debitLine(ar,"1100"));
        if(rev>0)al.add(creditLine(rev,"4000"));
        if(tax>0)al.add(creditLine(tax,"2200"));
        postJournalEntry(l,"SALE",sourceId,"فروش قطعی و مطالبات",(JournalLine[])al.toArray(new JournalLine[0]));
        if(cost>0)postJournalEntry(l,"SALE_COST",sourceId,"بهای تمام‌شده بر اساس میانگین فعلی",debitLine(cost,"5000"),creditLine(cost,"1200"));
    }

    /**
     * Returns code to {debit total, credit total}. Keys are the system codes first and then the
     * postable chart codes. A postable code already in the map keeps its position, because
     * LinkedHashMap keeps the first insertion slot. The map holds only postable and system codes,
     * so lines on group accounts fail during replay.
     */
    public static LinkedHashMap computeBalances(JSONObject l) throws Exception{
        seedChartOfAccounts(l);
        LinkedHashMap b=new LinkedHashMap();
        for(Object o:systemAccountTitles.keySet())b.put((String)o,new long[]{0,0});
        JSONArray coa=l.getJSONArray("chartOfAccounts");
        for(int i=0;i<coa.length();i++){JSONObject a=coa.getJSONObject(i);if(a.optBoolean("postable"))b.put(a.getString("code"),new long[]{0,0});}
        JSONArray a=l.optJSONArray("journal");
        if(a!=null){
            HashSet nos=new HashSet(),refs=new HashSet();
            for(int i=0;i<a.length();i++){
                JSONObject e=a.getJSONObject(i);
                String no=e.optString("no"),t=e.optString("type"),ref=e.optString("sourceId");
                // Same rules postJournalEntry applies: non-empty number, type and sourceId, a
                // unique number, a unique type|sourceId pair and a positive timestamp.
                if(no.isEmpty()||t.isEmpty()||ref.isEmpty()||!nos.add(no)||!refs.add(t+"|"+ref)||e.optLong("createdAt")<=0)throw new Exception("شناسه یا زمان سند حسابداری خراب یا تکراری است.");
                JSONArray lines=e.getJSONArray("lines");
                if(lines.length()<2)throw new Exception("سند مالی آرتیکل کافی ندارد.");
                long dt=0,ct=0;
                for(int j=0;j<lines.length();j++){
                    JSONObject x=lines.getJSONObject(j);
                    String acc=x.getString("account");long d=x.getLong("debit"),c=x.getLong("credit");
                    // The replay checks that an account exists but not that it is active, so
                    // entries on an account deactivated later still count.
                    if(!b.containsKey(acc)||d<0||c<0||(d>0&&c>0)||(d==0&&c==0))throw new Exception("سند ناسالم در دفتر");
                    long[]v=(long[])b.get(acc);
                    v[0]=Math.addExact(v[0],d);v[1]=Math.addExact(v[1],c);
                    dt=Math.addExact(dt,d);ct=Math.addExact(ct,c);
                }
                // A missing stored total reads as -1, which never equals a sum that has passed the
                // nonzero check, so entries lacking totals are rejected.
                if(dt!=ct||dt==0||e.optLong("debitTotal",-1)!=dt||e.optLong("creditTotal",-1)!=ct)
                    throw new Exception("مغایرت سند "+e.optString("no"));
            }
        }
        return b;
    }

    /**
     * Zero-net accounts are skipped. Positive nets add to the debit column, and negative nets add
     * their absolute value to the credit column. Since every replayed entry balances, the columns
     * should match. The check runs after the text is built, and on a mismatch no text is returned.
     */
    public static String formatTrialBalance(JSONObject l)throws Exception{
        LinkedHashMap b=computeBalances(l);
        StringBuilder s=new StringBuilder("تراز آزمایشی آفلاین (از زمان فعال‌سازی دفتر)\n\n");
        long dt=0,ct=0;
        for(Object o:b.entrySet()){java.util.Map.Entry e=(java.util.Map.Entry)o;long[]v=(long[])e.getValue();long net=Math.subtractExact(v[0],v[1]);if(net==0)continue;
            // System titles first, then the chart's title; an unknown code prints as itself.
            String n=(String)systemAccountTitles.get(e.getKey());
            if(n==null){JSONObject acc=findAccount(l.optJSONArray("chartOfAccounts"),(String)e.getKey());n=acc!=null?acc.optString("title",(String)e.getKey()):(String)e.getKey();}
            s.append((String)e.getKey()).append("  ").append(n).append("\n");
            s.append(net>0?"بدهکار: ":"بستانکار: ").append(Math.abs(net)).append("\n\n");
            if(net>0)dt=Math.addExact(dt,net);else ct=Math.addExact(ct,Math.negateExact(net));
        }
        s.append("جمع بدهکار: ").append(dt).append("\nجمع بستانکار: ").append(ct);
        if(dt!=ct)throw new Exception("تراز آزمایشی نامتوازن است.");
        return s.toString();
    }

    /**
     * A parent may appear anywhere in the array, because it is found by a full scan. A child must
     * extend its parent's code, sit exactly one level deeper and share its category. For example,
     * "1100" under "1" needs depth 2 and the asset category. Rows without a parent must be depth
     * 1.
     */
    public static void validateChart(JSONObject ledger)throws Exception{
        JSONArray a=ledger.optJSONArray("chartOfAccounts");
        if(a==null||a.length()>2000)throw new Exception("کدینگ حساب‌ها نامعتبر است.");
        HashSet codes=new HashSet();
        for(int i=0;i<a.length();i++){
            JSONObject j=a.optJSONObject(i); if(j==null)throw new Exception("ردیف کدینگ حساب خراب است.");
            String code=j.optString("code"),parent=j.optString("parent"),cat=j.optString("category");
            int d=j.optInt("depth",0);
            if(!code.matches("[0-9]{1,10}")||!codes.add(code)||d<1||d>6||!Arrays.asList(categoryNames).contains(cat))throw new Exception("کد یا سطح حساب تکراری/نامعتبر است.");
            if(!parent.isEmpty()){
                if(!code.startsWith(parent)||code.length()<=parent.length())throw new Exception("کد حساب باید زیرمجموعه کد حساب مادر باشد.");
                JSONObject p=findAccount(a,parent);
                if(p==null||p.optInt("depth")+1!=d||!cat.equals(p.optString("category")))throw new Exception("حساب مادر یا سطح‌بندی کدینگ معتبر نیست.");
            }else if(d!=1)throw new Exception("حساب ریشه باید سطح اول باشد.");
            if(systemAccountTitles.containsKey(code)&&!j.optBoolean("system"))throw new Exception("کد حساب سیستمی قابل جایگزینی نیست.");
        }
        // Checked after all rows are read, so a chart missing any root or system code fails even
        // if every row is well formed.
        for(String r:new String[]{"1","2","3","4","5"})if(!codes.contains(r))throw new Exception("گروه اصلی حساب‌ها ناقص است.");
        for(Object o:systemAccountTitles.keySet())if(!codes.contains((String)o))throw new Exception("حساب سیستمی "+o+" در کدینگ موجود نیست.");
    }
}

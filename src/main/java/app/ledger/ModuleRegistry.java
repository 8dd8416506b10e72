/*
 * Holds a fixed catalogue of 71 business modules and checks the records a business stores for them
 * in JSON. Each module is a LevelInfo with its id, group level, status code ("planned", "base" or
 * "register"), purpose text and FieldSpec input fields. The static block builds the catalogue in a
 * set order: a loop creates every entry as planned, then defineModule and registerModule overwrite
 * chosen entries and keep each entry's level. Records live under the business object's
 * "moduleData" key, with one array per module, and getRecords reads them. validateValues cleans
 * one record's values against its module's fields, and validateData checks a whole moduleData tree
 * by calling validateValues for every record.
 */
package app.ledger;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModuleRegistry {
    /**
     * Group titles, indexed by the level stored in each module (0 to 12), so the 13 entries must
     * stay aligned with the level ranges in the static loop; final fixes only the array reference,
     * so callers can still overwrite elements.
     */
    public static final String[] groupNames={"حساب‌ها و مدیریت","فروش و خرید","کالا و انبار","امور مالی","مشتریان و ارتباطات","منابع انسانی","پروژه و تولید","امکانات تخصصی اصناف","گزارش و تحلیل","چاپ و شخصی‌سازی","امنیت و آفلاین","عملیات تکمیلی و ممیزی","تجهیزات فروشگاهی"};
    /**
     * Module display titles; like groupNames this public array is final only as a reference, and
     * nothing in this class reads it.
     */
    public static final String[] moduleTitles={"ثبت‌نام و احراز هویت","پروفایل کسب‌وکار","مدیریت کاربران و دسترسی‌ها","داشبورد مدیریتی","فاکتور فروش حرفه‌ای","فاکتور خرید حرفه‌ای","پیش‌فاکتور و پیشنهاد قیمت","مرجوعی و ابطال اسناد","صندوق فروشگاهی","مدیریت سفارش‌های فروش","فروش عمده و همکاری","مدیریت کالا و خدمات","انبارداری چندانباره","بهای تمام‌شده و ارزش‌گذاری","ردیابی کالا و ضمانت","حسابداری دوبل حرفه‌ای","دریافت‌ها و پرداخت‌ها","صندوق، بانک و خزانه‌داری","چک و اسناد دریافتنی و پرداختنی","اقساط، بدهکاران و بستانکاران","مدیریت درآمد و هزینه","بودجه‌بندی و برنامه‌ریزی مالی","مدیریت مالیات","دارایی‌های ثابت و استهلاک","مدیریت مشتریان (CRM)","بازاریابی و باشگاه مشتریان","تأمین‌کنندگان","خدمات پس از فروش","مدیریت پرسنل","حضور و غیاب","حقوق و دستمزد","ارزیابی کارکنان","مدیریت پروژه","قراردادها","مدیریت تولید","مدیریت تعمیرات","مدیریت وظایف و گردش کار","فروشگاه پوشاک و کفش","سوپرمارکت و خواربارفروشی","کافه و رستوران","آرایشگاه و سالن زیبایی","تعمیرگاه خودرو","موبایل و کامپیوتر","طلافروشی و جواهرفروشی","تولیدی و کارگاه","پیمانکاری و ساختمان","املاک و مشاوران","آموزشگاه و مراکز آموزشی","باشگاه و مراکز ورزشی","خدمات پزشکی و سلامت","شرکت‌های خدماتی","پخش و توزیع","هتل و مراکز اقامتی","کسب‌وکارهای سفارشی","گزارش‌های فروش","گزارش‌های انبار","گزارش‌های مالی","داشبورد تحلیل پیشرفته","چاپ و خروجی فاکتور","مدیریت اسناد و پیوست‌ها","تنظیمات و شخصی‌سازی","ذخیره اطلاعات روی گوشی کاربر","امنیت اطلاعات","مدیریت امانت و ابزار","اشتراک خدمات و تمدید","کنترل کیفیت و بازرسی","پیگیری ارسال و تحویل","سرویس دوره‌ای تجهیزات","درخواست‌ها و رسیدگی داخلی","ممیزی و سلامت اطلاعات","اتصال تجهیزات فروشگاهی"};
    /**
     * Slot id-1 holds module id; every slot is filled by the first loop of the static block, and
     * defineModule later replaces whole elements rather than editing them.
     */
    public static final LevelInfo[] modules=new LevelInfo[71];
    static{
        // Every module starts as "planned"; its level is the index of its group in groupNames.
        for(int id=1;id<=71;id++){int level=id<=4?0:id<=11?1:id<=15?2:id<=24?3:id<=28?4:id<=32?5:id<=37?6:id<=54?7:id<=58?8:id<=61?9:id<=63?10:id<=70?11:12;modules[id-1]=new LevelInfo(id,level,"planned","این قابلیت هنوز پیاده‌سازی نشده است؛ برای استفاده عملیاتی باید منطق، مجوزها و آزمون‌های آن تکمیل شود.",new FieldSpec[0]);}
        // Base modules get code "base" and an empty schema, so they have zero fields and
        // validateValues refuses input for them; ids 9, 13, 14, 18, 23 and 70 are turned into base
        // modules further down with their own purpose text.
        int[] base={2,4,5,6,8,12,16,17,21,55,56,57,58,59,61,62,63};for(int id:base)defineModule(id,"base","بخشی از قابلیت در هسته اولیه اجرا شده؛ همه امکانات شرح سند هنوز کامل نیست.","");
        // Each ";" part becomes one field: "customer|…|text|1" gives a required text field, and
        // the stage part has five cells, so its last cell splits on "/" into four allowed choice
        // values.
        registerModule(7,"مراحل پیشنهاد قیمت فقط ثبت و پیگیری می‌شوند؛ تبدیل مالی خودکار هنوز موجود نیست.","customer|مشتری|text|1;subject|عنوان پیشنهاد|text|1;amount|مبلغ پیشنهادی|amount|0;validUntil|اعتبار تا|date|0;stage|وضعیت|choice|1|پیش‌نویس/ارسال‌شده/تأیید/رد;note|شرایط|multiline|0");
        registerModule(10,"رزرو موجودی و تبدیل خودکار به فاکتور هنوز فعال نیست.","customer|مشتری|text|1;subject|شرح سفارش|text|1;expected|تاریخ تحویل|date|0;amount|مبلغ توافق|amount|0;stage|وضعیت|choice|1|ثبت‌شده/تأییدشده/آماده‌سازی/ارسال/تحویل/لغو");
        registerModule(11,"قوانین قیمت‌گذاری عمده هنوز بر فاکتور اعمال نمی‌شوند.","customer|همکار یا شرکت|text|1;contract|توافق قیمت|multiline|0;minimum|حداقل سفارش|number|0;credit|سقف اعتبار|amount|0");
        registerModule(15,"این دفتر فقط ثبت ضمانت است؛ ردیابی سریال خودکار هنوز کامل نیست.","serial|شماره سریال یا بچ|text|1;item|نام کالا|text|1;customer|مالک|text|0;start|آغاز ضمانت|date|0;end|پایان ضمانت|date|0;stage|وضعیت|choice|1|فعال/منقضی/در بررسی/مختومه");
        registerModule(19,"ثبت چک در این دفتر به‌معنای تأیید رسمی چک صیادی یا وصول بانکی نیست و سند حسابداری صادر نمی‌کند.","party|طرف حساب|text|1;number|شناسه چک|text|1;bank|بانک|text|0;amount|مبلغ|amount|1;due|سررسید|date|1;stage|وضعیت|choice|1|دریافتی/پرداختنی/نزد صندوق/واگذارشده/وصول/برگشتی");
        registerModule(20,"محاسبه سود اقساط و تسویه خودکار دفتر مالی هنوز فعال نیست.","party|طرف حساب|text|1;reference|شماره قرارداد|text|0;amount|مبلغ قسط|amount|1;due|سررسید|date|1;stage|وضعیت|choice|1|پرداخت‌نشده/پرداخت جزئی/تسویه‌شده");
        // The budget limit is an amount field, which validateValues checks only for being
        // non-negative, with no upper bound, unlike number fields.
        registerModule(22,"این دفتر بودجه است؛ پیش‌بینی نقدینگی خودکار اجرا نشده.","title|عنوان بودجه|text|1;department|بخش|text|0;period|دوره مالی|text|1;limit|مبلغ بودجه|amount|1;note|توضیح|multiline|0");
        registerModule(24,"محاسبه و ثبت خودکار استهلاک هنوز وجود ندارد.","asset|دارایی ثابت|text|1;serial|شماره دارایی|text|0;purchaseDate|تاریخ خرید|date|0;cost|بهای خرید|amount|1;custodian|مسئول|text|0;stage|وضعیت|choice|1|فعال/تعمیر/واگذار/اسقاط");
        registerModule(25,"ثبت پیگیری CRM؛ پیام‌رسانی و گردش فروش خودکار اضافه نشده.","customer|مشتری|text|1;subject|موضوع پیگیری|text|1;phone|شماره تماس|phone|0;due|موعد پیگیری|date|0;stage|وضعیت|choice|1|جدید/پیگیری/موفق/ناموفق;note|یادداشت|multiline|0");
        registerModule(26,"کمپین‌ها ثبت می‌شوند؛ ارسال پیام بدون رضایت کاربر فعال نیست.","title|کمپین|text|1;audience|مخاطبان|text|0;start|شروع|date|0;end|پایان|date|0;budget|بودجه|amount|0;stage|وضعیت|choice|1|برنامه‌ریزی/در حال اجرا/پایان");
        registerModule(27,"پرونده تأمین‌کنندگان مستقل از مانده حسابداری است.","company|نام تأمین‌کننده|text|1;phone|تلفن|phone|0;address|نشانی|multiline|0;terms|شرایط همکاری|multiline|0");
        registerModule(28,"ثبت و رسیدگی خدمات پس از فروش؛ حسابداری تعمیر هنوز متصل نیست.","customer|مشتری|text|1;product|محصول|text|1;ticket|شماره درخواست|text|1;issue|شرح مشکل|multiline|1;stage|وضعیت|choice|1|باز/در حال بررسی/در تعمیر/آماده تحویل/مختومه");
        registerModule(29,"پرونده کارکنان؛ داده‌های حساس را تنها به‌اندازه ضرورت وارد کنید.","name|نام کارمند|text|1;phone|تلفن|phone|0;job|سمت|text|1;start|شروع همکاری|date|0;stage|وضعیت|choice|1|فعال/مرخصی/قطع همکاری");
        registerModule(30,"ثبت کارکرد مقدماتی؛ محاسبه قانون کار و حقوق اتوماتیک نیست.","employee|کارمند|text|1;date|تاریخ کارکرد|date|1;hours|ساعات کار|number|1;shift|شیفت|text|0;stage|وضعیت|choice|1|ثبت‌شده/تأییدشده/ردشده");
        // The key "progress" triggers the extra 0 to 100 check in validateValues, so 150 is
        // rejected even though it is under the general number cap of 1000000000.
        registerModule(32,"مدیریت شاخص عملکرد مقدماتی؛ پورسانت خودکار نیست.","employee|کارمند|text|1;goal|هدف|text|1;deadline|مهلت|date|0;progress|درصد پیشرفت|number|0;stage|وضعیت|choice|1|برنامه‌ریزی/در حال اجرا/تکمیل");
        registerModule(33,"مدیریت مراحل پروژه؛ گزارش سود دقیق نیازمند اتصال اسناد مالی است.","project|عنوان پروژه|text|1;client|کارفرما|text|0;start|تاریخ شروع|date|0;end|موعد پایان|date|0;budget|بودجه|amount|0;stage|وضعیت|choice|1|جدید/فعال/متوقف/تحویل");
        registerModule(34,"ثبت قرارداد؛ امضای دیجیتال رسمی یا مدیریت ضمانت بانکی وجود ندارد.","subject|موضوع قرارداد|text|1;party|طرف قرارداد|text|1;number|شماره قرارداد|text|0;amount|مبلغ|amount|0;end|تاریخ پایان|date|0;stage|وضعیت|choice|1|پیش‌نویس/فعال/تمام‌شده/فسخ");
        registerModule(35,"ثبت دستور تولید؛ کسر BOM و محاسبه سربار هنوز انجام نمی‌شود.","product|محصول تولیدی|text|1;order|کد دستور|text|1;quantity|تعداد هدف|number|1;deadline|موعد|date|0;stage|وضعیت|choice|1|برنامه‌ریزی/در تولید/کنترل کیفیت/اتمام");
        registerModule(36,"پرونده تعمیرات، جدا از اسناد مالی رسمی.","device|دستگاه|text|1;customer|مشتری|text|1;issue|شرح عیب|multiline|1;estimate|برآورد هزینه|amount|0;stage|وضعیت|choice|1|پذیرش/عیب‌یابی/تعمیر/آماده تحویل/تحویل‌شده");
        // Two choice fields here, priority and stage, each checked separately against its own
        // option list.
        registerModule(37,"ثبت وظیفه و پیگیری مهلت؛ اعلان زمان‌بندی سیستم هنوز فعال نشده.","subject|عنوان کار|text|1;owner|مسئول|text|0;due|مهلت|date|0;priority|اولویت|choice|1|کم/متوسط/زیاد/فوری;stage|وضعیت|choice|1|جدید/در حال انجام/مسدود/انجام شد");
        // No stage field, so this module has no choice field; every value is text, amount or
        // number.
        registerModule(38,"نوع پوشاک ثبت می‌شود؛ کسر موجودی هر تنوع هنوز متصل نیست.","model|مدل پوشاک|text|1;color|رنگ|text|1;size|سایز|text|1;sku|بارکد یا کد|text|0;price|قیمت|amount|0;quantity|تعداد|number|0");
        registerModule(39,"دفتر تاریخ انقضا؛ فروش ترازویی و بارکد هنوز متصل نیست.","product|کالا|text|1;batch|بچ|text|0;expiry|انقضا|date|1;quantity|موجودی|number|0;stage|وضعیت|choice|1|فعال/مرجوع/ضایعات");
        registerModule(40,"ثبت سفارش میز؛ خروج خودکار مواد اولیه و تقسیم صورتحساب هنوز وجود ندارد.","table|شماره میز|text|1;order|شرح سفارش|multiline|1;guest|نام مهمان|text|0;time|تاریخ رزرو|date|0;stage|وضعیت|choice|1|رزرو/سفارش/آماده/تسویه");
        registerModule(41,"تقویم نوبت مقدماتی؛ یادآوری پیامکی آفلاین ممکن نیست.","customer|مشتری|text|1;specialist|متخصص|text|0;service|خدمت|text|1;date|روز نوبت|date|1;time|ساعت نوبت|text|0;stage|وضعیت|choice|1|رزرو/انجام/لغو");
        registerModule(42,"پذیرش خودروی تعمیرگاهی؛ فاکتور دستمزد خودکار نیست.","plate|پلاک خودرو|text|1;customer|مالک|text|1;vehicle|مدل خودرو|text|0;issue|شرح درخواست|multiline|1;stage|وضعیت|choice|1|پذیرش/تعمیر/آماده/تحویل");
        registerModule(43,"مدیریت تعمیر دستگاه؛ اطلاعات حساس مشتری را غیرضروری ثبت نکنید.","device|مدل دستگاه|text|1;serial|شماره سریال|text|0;customer|مالک|text|1;issue|شرح عیب|multiline|1;stage|وضعیت|choice|1|پذیرش/تعمیر/آماده/تحویل");
        // Weight is a number field, so a value above 1000000000 is rejected, while amount fields
        // elsewhere have no such cap.
        registerModule(44,"فقط شناسنامه کالای طلا؛ نرخ روز و محاسبات مالیاتی معتبر پیاده نشده‌اند.","title|شرح طلا|text|1;weight|وزن به میلی‌گرم|number|1;purity|عیار|text|1;reference|کد کالا|text|0;stage|وضعیت|choice|1|موجود/فروخته/مرجوع");
        registerModule(45,"برنامه تولید کارگاه؛ موجودی مواد و BOM هنوز متصل نیست.","order|سفارش تولید|text|1;product|محصول|text|1;quantity|تعداد|number|1;due|موعد|date|0;stage|وضعیت|choice|1|جدید/در تولید/تحویل");
        registerModule(46,"دفتر پروژه ساختمانی؛ صورت‌وضعیت قانونی و کنترل مصالح خودکار نیست.","project|پروژه|text|1;contractor|پیمانکار|text|0;phase|مرحله|text|0;budget|بودجه|amount|0;stage|وضعیت|choice|1|فعال/متوقف/تحویل");
        registerModule(47,"فهرست املاک؛ ثبت قرارداد رسمی و هویت‌سنجی انجام نمی‌شود.","property|شناسه ملک|text|1;owner|مالک|text|0;district|منطقه|text|0;price|قیمت پیشنهادی|amount|0;stage|وضعیت|choice|1|آزاد/بازدید/مذاکره/واگذار");
        registerModule(48,"دفتر کلاس‌ها؛ محاسبه خودکار شهریه و صدور گواهی وجود ندارد.","course|نام دوره|text|1;trainer|مدرس|text|0;start|شروع کلاس|date|0;capacity|ظرفیت|number|0;stage|وضعیت|choice|1|ثبت‌نام/در حال اجرا/پایان");
        registerModule(49,"پیگیری عضویت ورزشگاه؛ دریافت آنلاین و کنترل گیت متصل نیست.","member|نام عضو|text|1;phone|شماره تماس|phone|0;plan|نوع اشتراک|text|1;start|شروع|date|0;end|پایان|date|0;stage|وضعیت|choice|1|فعال/پایان‌یافته/معلق");
        registerModule(50,"فقط نوبت و خدمات عمومی؛ پرونده پزشکی، نسخه‌نویسی و تشخیص ذخیره نشود.","customer|مراجع|text|1;service|خدمت عمومی|text|1;date|تاریخ نوبت|date|1;time|ساعت|text|0;stage|وضعیت|choice|1|رزرو/حضور/لغو");
        registerModule(51,"ثبت اعزام خدمت؛ ردیابی لحظه‌ای یا فاکتور خودکار وجود ندارد.","customer|مشتری|text|1;service|موضوع خدمت|text|1;technician|نیروی اعزامی|text|0;date|تاریخ مأموریت|date|0;stage|وضعیت|choice|1|ثبت/اعزام/انجام/لغو");
        registerModule(52,"ثبت مأموریت توزیع؛ مسیریابی و حساب مأمور توزیع هنوز متصل نیست.","customer|مشتری|text|1;route|مسیر توزیع|text|1;driver|راننده|text|0;date|تاریخ|date|0;stage|وضعیت|choice|1|برنامه‌ریزی/در راه/تحویل/مرجوع");
        registerModule(53,"رزرو اتاق مقدماتی؛ کنترل ظرفیت هم‌زمان و احراز هویت مهمان کامل نیست.","room|اتاق|text|1;guest|مهمان|text|1;checkin|ورود|date|1;checkout|خروج|date|1;stage|وضعیت|choice|1|رزرو/اقامت/خروج/لغو");
        registerModule(54,"فرم آزاد؛ مراحل و فیلدهای اختصاصی پیشرفته هنوز اجرا نشده‌اند.","title|عنوان پرونده|text|1;customer|مشتری|text|0;description|شرح کار|multiline|0;due|موعد|date|0;stage|وضعیت|choice|1|باز/در حال انجام/بسته");
        // Module 9 was never touched by the base loop or a register call, so this is its first
        // redefinition; its level 1 still comes from the initial loop.
        defineModule(9,"base","صدور فاکتور حضوری، جستجوی SKU و افزودن با بارکدخوان کیبوردی، کنترل موجودی و دریافت نقدی. اتصال کارتخوان، چاپگر حرارتی و تخفیف‌های پیشرفته هنوز تکمیل نشده است.","");
        defineModule(13,"base","چندانباره واقعی با ورود و خروج کالا از انبار انتخاب‌شده، انتقال داخلی، رسید جابه‌جایی و کنترل جمع موجودی کل کالا. رهگیری سریال و حسابداری بهای تفکیکی هر انبار هنوز کامل نیست.","");
        defineModule(14,"base","گزارش عملی ارزش موجودی بر پایه میانگین ثبت‌شده و مقایسه با حساب مالی. ساختارهای پیشرفته بهای تمام‌شده تولید هنوز توسعه نیافته‌اند.","");
        defineModule(18,"base","ثبت واقعی انتقال وجه بین صندوق و بانک، آورده و برداشت مالک با سند دوطرفه و کنترل مانده. اتصال بانکی و چک در این فاز فعال نیست.","");
        defineModule(23,"base","نمایش مالیات فروش بر اساس فاکتورهای ثبت‌شده و حساب بدهی مالیات؛ ارسال به سامانه مؤدیان و اظهارنامه رسمی پیاده نشده است.","");
        // Seven fields; borrower and outDate are required, so a record without them fails
        // validateValues.
        registerModule(64,"ثبت تحویل و بازگشت ابزار و تجهیزات؛ سند انتقال ارزش دارایی تولید نمی‌شود.","tool|ابزار یا تجهیز|text|1;serial|کد اموال|text|0;borrower|تحویل‌گیرنده|text|1;outDate|تاریخ تحویل|date|1;due|موعد بازگشت|date|0;stage|وضعیت|choice|1|امانت داده‌شده/بازگردانده‌شده/مفقود/آسیب‌دیده;note|توضیحات|multiline|0");
        registerModule(65,"ثبت اشتراک و پیگیری انقضا؛ دریافت و تمدید خودکار وجود ندارد.","client|مشترک|text|1;plan|طرح خدمات|text|1;start|تاریخ شروع|date|1;end|تاریخ پایان|date|1;fee|مبلغ اشتراک|amount|0;stage|وضعیت|choice|1|فعال/در انتظار تمدید/منقضی/لغوشده");
        registerModule(66,"چک‌لیست بازرسی کیفی، بدون صدور گواهی رسمی کنترل کیفیت.","subject|عنوان بازرسی|text|1;inspector|بازرس|text|1;date|تاریخ|date|1;scope|چک‌لیست|multiline|1;stage|نتیجه|choice|1|در انتظار/تأیید/نیازمند اصلاح/رد;note|اقدام اصلاحی|multiline|0");
        registerModule(67,"پیگیری دستی ارسال و تحویل؛ اتصال به شرکت‌های حمل و خروج خودکار انبار هنوز فعال نیست.","reference|شناسه سفارش|text|1;recipient|گیرنده|text|1;carrier|حمل‌کننده|text|0;tracking|کد رهگیری|text|0;sent|روز ارسال|date|0;delivery|موعد تحویل|date|0;stage|وضعیت|choice|1|آماده/تحویل حمل‌کننده/در مسیر/تحویل‌شده/برگشتی");
        registerModule(68,"ثبت سرویس پیشگیرانه؛ هزینه تعمیر و استهلاک خودکار ثبت نمی‌شود.","asset|دستگاه یا دارایی|text|1;serial|شناسه دارایی|text|0;task|عملیات سرویس|text|1;last|آخرین سرویس|date|0;next|نوبت بعدی|date|1;owner|مسئول|text|0;stage|وضعیت|choice|1|برنامه‌ریزی/در حال انجام/انجام‌شده/معوق");
        registerModule(69,"ثبت درخواست داخلی و شکایت؛ ارسال پیام یا گردش تأیید خودکار هنوز فعال نیست.","requester|درخواست‌کننده|text|1;subject|موضوع|text|1;department|واحد پاسخگو|text|0;due|موعد رسیدگی|date|0;priority|اولویت|choice|1|عادی/مهم/فوری;stage|وضعیت|choice|1|ثبت‌شده/در بررسی/پاسخ داده‌شده/مختومه;detail|شرح|multiline|0");
        // Module 70 is base, so no records may be stored under it; validateData would reject any
        // record found in its array.
        defineModule(70,"base","کنترل واقعی مغایرت کالا، مانده فاکتور، دریافت‌ها، اسناد حسابداری و دفتر ماژول‌ها؛ فقط تشخیصی و بدون تغییر خودکار داده.","");
        // The last registration; scaleUnit is an optional choice, and an empty value is accepted
        // because validateValues stores "" before it reaches the option check. After this line ids
        // 1, 3, 31 and 60 are still "planned", so countByKind gives 4 planned, 23 base and 44
        // register.
        registerModule(71,"پروفایل آفلاین تجهیزات کارتخوان، ترازو و چاپگر. فعال‌سازی پرداخت و ارتباط زنده با دستگاه به پروتکل رسمی شرکت ارائه‌دهنده و مدل سخت‌افزار وابسته است.","deviceType|نوع دستگاه|choice|1|کارتخوان بانکی/ترازوی دیجیتال/چاپگر رسید/بارکدخوان;brand|سازنده|text|1;model|مدل دستگاه|text|1;connection|روش ارتباط|choice|1|Bluetooth SPP/USB OTG/Wi-Fi یا LAN/اپلیکیشن ارائه‌دهنده/بارکدخوان کیبوردی;provider|شرکت ارائه‌دهنده یا بانک|text|0;identifier|شناسه یا آدرس دستگاه|text|0;protocol|نسخه یا پروتکل رسمی|text|0;scaleUnit|واحد نمایش ترازو|choice|0|کیلوگرم/گرم/عدد/ندارد;stage|وضعیت راه‌اندازی|choice|1|در انتظار اطلاعات/آماده آزمون/فعال/غیرفعال;note|یادداشت راه‌اندازی|multiline|0");
    }
    /**
     * Ids outside 1 to 71 throw instead of indexing the array, so id 0 fails here rather than
     * wrapping to a wrong slot.
     */
    public static LevelInfo getModule(int id){if(id<1||id>71)throw new IllegalArgumentException("Unknown module");return modules[id-1];}
    /**
     * Linear scan of all 71 entries comparing the status code, for example countByKind("base")
     * counts every module set by defineModule with "base"; a null code throws because equals is
     * called on it.
     */
    public static int countByKind(String code){int count=0;for(LevelInfo module:modules)if(code.equals(module.code))count++;return count;}
    /**
     * optJSONObject returns null when the key is missing or holds a non-object value, and in both
     * cases put installs a fresh empty object.
     */
    public static void ensureModuleData(JSONObject business)throws JSONException{if(business.optJSONObject("moduleData")==null)business.put("moduleData",new JSONObject());}
    /**
     * Looks the module up first, so an invalid id throws even when no data exists. When moduleData
     * or the module's array is missing, a new empty array is returned that is not attached to
     * business, so rows added to it are lost unless the caller stores it back.
     */
    public static JSONArray getRecords(JSONObject business,int moduleId){LevelInfo definition=getModule(moduleId);JSONObject data=business.optJSONObject("moduleData");if(data==null)return new JSONArray();JSONArray rows=data.optJSONArray(definition.keyName());return rows==null?new JSONArray():rows;}
    /**
     * Registered modules are the only kind whose records validateValues accepts.
     */
    public static void registerModule(int id,String purpose,String schema){defineModule(id,"register",purpose,schema);}
    /**
     * Builds a new object that holds only schema keys, so extra keys in source are dropped; each
     * value is trimmed, and empty optional fields are stored as "". Amount and number fields
     * become longs via MoneyMath.ConverterUnit.parseNumber and must not be negative. Dates must be
     * four, two and two digits and also pass LocalDate.parse, so a thirteenth month is rejected.
     * Choice values must match an option exactly, and phones allow 5 to 24 digits, including
     * Persian and Arabic-Indic digits, or plus signs, parentheses, hyphens and spaces. The first
     * failing field stops the check.
     */
    public static JSONObject validateValues(LevelInfo module,JSONObject source)throws Exception{if(!"register".equals(module.code))throw new Exception("ثبت اطلاعات این ماژول فعلاً فعال نیست");JSONObject values=new JSONObject();for(FieldSpec field:module.rows){String raw=source.optString(field.key,"").trim();if(field.required&&raw.isEmpty())throw new Exception(field.label+" الزامی است.");if(raw.length()>2000)throw new Exception(field.label+" طولانی‌تر از حد مجاز است.");if(raw.isEmpty()){values.put(field.key,"");continue;}if(field.type.equals("amount")||field.type.equals("number")){long value=MoneyMath.ConverterUnit.parseNumber(raw);if(value<0)throw new Exception(field.label+" باید عدد صحیح غیرمنفی باشد.");if(field.type.equals("number")&&value>1000000000L)throw new Exception("عدد بیش از حد بزرگ است.");if("progress".equals(field.key)&&value>100)throw new Exception("درصد پیشرفت بیش از ۱۰۰ است.");values.put(field.key,value);}else if(field.type.equals("date")){try{if(!raw.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))throw new Exception();LocalDate.parse(raw);}catch(Exception ex){throw new Exception(field.label+" باید با فرمت 2026-10-09 باشد.");}values.put(field.key,raw);}else if(field.type.equals("choice")){if(!Arrays.asList(field.options).contains(raw))throw new Exception("وضعیت انتخاب‌شده معتبر نیست.");values.put(field.key,raw);}else if(field.type.equals("phone")){if(!raw.matches("[+۰-۹٠-٩0-9()\\- ]{5,24}"))throw new Exception("شماره تماس نامعتبر است.");values.put(field.key,raw);}else values.put(field.key,raw);}return values;}
    // Schema: fields separated by ";", each "key|label|type|required[|option/option/...]".
    public static void defineModule(int id,String code,String purpose,String schema){LevelInfo previous=modules[id-1];FieldSpec[] rows;if(schema.isEmpty())rows=new FieldSpec[0];else{String[] parts=schema.split(";");rows=new FieldSpec[parts.length];for(int i=0;i<parts.length;i++){String[] cells=parts[i].split("\\|",-1);if(cells.length<4||cells.length>5)throw new IllegalArgumentException("Module schema invalid");rows[i]=new FieldSpec(cells[0],cells[1],cells[2],"1".equals(cells[3]),cells.length==5?cells[4].split("/"):new String[0]);}}
     // The level comes from the entry being replaced, so this needs the initial loop to have
     // filled slot id-1 first; a call before that would dereference null.
     modules[id-1]=new LevelInfo(id,previous.level,code,purpose,rows);}
    /**
     * Checks the whole moduleData tree and throws on the first problem without changing anything.
     * Keys must be m1 to m71 with no leading zero, and each must hold an array of at most 10000
     * records. Each record needs a matching module number, a values object, createdAt at least 1
     * and updatedAt no earlier than createdAt. Its id must be 36 lowercase hex or hyphen
     * characters and unique within that module's array only. The values are rechecked through
     * validateValues, whose cleaned result is discarded, so any record under a planned or base
     * module fails.
     */
    public static void validateData(JSONObject data)throws Exception{JSONObject moduleData=data.optJSONObject("moduleData");if(moduleData==null)throw new Exception("ساختار دفتر ماژول‌ها وجود ندارد.");Iterator<String> keys=moduleData.keys();while(keys.hasNext()){String key=keys.next();if(!key.matches("m([1-9]|[1-6][0-9]|7[01])"))throw new Exception("شناسه ماژول ناشناخته است.");int moduleId=Integer.parseInt(key.substring(1));JSONArray records=moduleData.optJSONArray(key);if(records==null||records.length()>10000)throw new Exception("داده دفتر "+moduleId+" نامعتبر است.");HashSet<String> seen=new HashSet<>();for(int i=0;i<records.length();i++){JSONObject record=records.optJSONObject(i);if(record==null||record.optInt("module")!=moduleId||record.optJSONObject("values")==null||record.optLong("createdAt")<1||record.optLong("updatedAt")<record.optLong("createdAt"))throw new Exception("رکورد دفتر "+moduleId+" خراب است.");String id=record.optString("id");if(!id.matches("[a-f0-9\\-]{36}")||!seen.add(id))throw new Exception("شناسه رکورد تکراری یا خراب است.");validateValues(getModule(moduleId),record.getJSONObject("values"));}}}
}

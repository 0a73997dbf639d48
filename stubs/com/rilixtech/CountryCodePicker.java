// Stand-in for rilixtech's CountryCodePicker: a view showing the chosen country and its calling
// code; a tap lists the countries to choose from. The calling codes are the ITU's. Not the library's code.
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class CountryCodePicker extends TextView {

    private static final String[] CODES = ("AF93 AL355 DZ213 AS1 AD376 AO244 AI1 AG1 AR54 AM374 AW297 AU61 AT43 AZ994 BS1 BH973 "
            + "BD880 BB1 BY375 BE32 BZ501 BJ229 BM1 BT975 BO591 BA387 BW267 BR55 BN673 BG359 BF226 BI257 KH855 CM237 CA1 CV238 "
            + "KY1 CF236 TD235 CL56 CN86 CO57 KM269 CG242 CD243 CR506 CI225 HR385 CU53 CY357 CZ420 DK45 DJ253 DM1 DO1 EC593 EG20 "
            + "SV503 GQ240 ER291 EE372 SZ268 ET251 FJ679 FI358 FR33 GA241 GM220 GE995 DE49 GH233 GR30 GD1 GT502 GN224 GW245 "
            + "GY592 HT509 HN504 HK852 HU36 IS354 IN91 ID62 IR98 IQ964 IE353 IL972 IT39 JM1 JP81 JO962 KZ7 KE254 KI686 KW965 "
            + "KG996 LA856 LV371 LB961 LS266 LR231 LY218 LI423 LT370 LU352 MO853 MG261 MW265 MY60 MV960 ML223 MT356 MH692 MR222 "
            + "MU230 MX52 FM691 MD373 MC377 MN976 ME382 MA212 MZ258 MM95 NA264 NR674 NP977 NL31 NZ64 NI505 NE227 NG234 KP850 "
            + "MK389 NO47 OM968 PK92 PW680 PS970 PA507 PG675 PY595 PE51 PH63 PL48 PT351 PR1 QA974 RO40 RU7 RW250 KN1 LC1 VC1 "
            + "WS685 SM378 ST239 SA966 SN221 RS381 SC248 SL232 SG65 SK421 SI386 SB677 SO252 ZA27 KR82 SS211 ES34 LK94 SD249 "
            + "SR597 SE46 CH41 SY963 TW886 TJ992 TZ255 TH66 TL670 TG228 TO676 TT1 TN216 TR90 TM993 TV688 UG256 UA380 AE971 "
            + "GB44 US1 UY598 UZ998 VU678 VA379 VE58 VN84 YE967 ZM260 ZW263").split(" ");

    static {
        Arrays.sort(CODES, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return name(a).compareToIgnoreCase(name(b));
            }
        });
    }

    private String mSelected;
    private TextView mPhoneNumberView;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String local = entry(Locale.getDefault().getCountry());
        select(local != null ? local : entry("US"));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] names = new String[CODES.length];
                for (int i = 0; i < CODES.length; i++) names[i] = name(CODES[i]) + " (+" + CODES[i].substring(2) + ")";
                // A plain list of names and codes, with no search field and no flags, unlike the
                // library's picker dialog, which has both.
                new AlertDialog.Builder(getContext()).setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(CODES[which]);
                        if (mPhoneNumberView != null) mPhoneNumberView.requestFocus();
                    }
                }).show();
            }
        });
    }

    /** The field holding the number the chosen code belongs to; it gets the focus after a choice. */
    public void registerPhoneNumberTextView(TextView phoneNumberView) {
        mPhoneNumberView = phoneNumberView;
    }

    /** Chooses the country with this ISO 3166 code, e.g. "IN"; an unknown code changes nothing. */
    public void setDefaultCountryUsingNameCode(String nameCode) {
        String e = entry(nameCode);
        if (e != null) select(e);
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + mSelected.substring(2);
    }

    private void select(String entry) {
        mSelected = entry;
        setText(entry.substring(0, 2) + " +" + entry.substring(2) + " \u25BE");
    }

    private static String entry(String nameCode) {
        for (String c : CODES) {
            if (nameCode != null && nameCode.length() == 2 && c.startsWith(nameCode.toUpperCase(Locale.ROOT))) return c;
        }
        return null;
    }

    private static String name(String entry) {
        return new Locale("", entry.substring(0, 2)).getDisplayCountry();
    }
}

/*
 * Keeps a fixed list of three regions as a JSON string built by init. Each region has a localized
 * display name, a representative country code and a list of member codes in braces. The lookup
 * methods reparse that string on every call and translate between display names, list positions
 * and codes. List positions are those of getCountryNames, where index 0 is the localized automatic
 * option. init must run before any other method, since the others read the context and string it
 * sets.
 */
package org.torlelor.android.util;

import android.content.Context;

import java.util.ArrayList;

import org.torlelor.android.C1.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryUtil {
    /**
     * Kept from init for getCountryNames, which reads the automatic label through it.
     */
    private static Context context;
    public static String countryJson;

    public static void init(Context cxt) {
        context = cxt;

        // Display names are read from resources at this moment, so they follow the locale in
        // effect when init runs.
        countryJson =
                "["+
                "{" +
                "\"name\":\"Europe\"," +
                "\"name2\":\""+ context.getString(R.string.europe)+"\"," +
                "\"neighbors\":\"{AD}, {AL}, {AT}, {AX}, {BA}, {BE}, {BG}, {BY}, {CH}, {CY}, {CZ}, {DE}, {DK}, {EE}, {ES}, {EU}, {FI}, {FO}, {FR}, {GG}, {GI}, {GR}, {HR}, {HU}, {IE}, {IM}, {IS}, {IT}, {JE}, {LI}, {LT}, {LU}, {LV}, {MC}, {MD}, {ME}, {MK}, {MT}, {NL}, {NO}, {PL}, {PT}, {RO}, {RS}, {RU}, {SE}, {SI}, {SJ}, {SK}, {SM}, {UA}, {UK}, {VA}, {YT}\"," +
                "\"code\":\"GB\"" +
                "}," +
                "{" +
                "\"name\":\"America\"," +
                "\"name2\":\""+ context.getString(R.string.america)+"\"," +
                "\"neighbors\":\"{AG}, {AI}, {AR}, {AW}, {BB}, {BM}, {BO}, {BR}, {BS}, {BZ}, {CA}, {CC}, {CL}, {CO}, {CR}, {CU}, {DM}, {DO}, {EC}, {FK}, {FM}, {GD}, {GF}, {GL}, {GP}, {GT}, {GY}, {HN}, {HT}, {JM}, {KN}, {KY}, {LC}, {MQ}, {MS}, {MX}, {NI}, {PA}, {PE}, {PM}, {PR}, {PY}, {SR}, {SV}, {TC}, {TT}, {UY}, {VC}, {VE}, {VG}, {VI}\"," +
                "\"code\":\"US\"" +
                "}," +
                "{" +
                "\"name\":\"Asia\"," +
                "\"name2\":\""+ context.getString(R.string.asia)+"\"," +
                "\"neighbors\":\"{AE}, {AF}, {AM}, {AZ}, {BD}, {BH}, {BN}, {BT}, {CN}, {GE}, {HK}, {ID}, {IL}, {IO}, {IQ}, {IR}, {JO}, {JP}, {KG}, {KH}, {KR}, {KW}, {KZ}, {LA}, {LB}, {LK}, {MM}, {MN}, {MO}, {MV}, {MY}, {NK}, {NP}, {OM}, {PH}, {PK}, {PS}, {QA}, {SA}, {SG}, {SY}, {TH}, {TI}, {TJ}, {TM}, {TR}, {TW}, {UZ}, {VN}, {YE}\"," +
                "\"code\":\"IN\"" +
                "}," +
                "]";
    }

    /**
     * Returns the localized region names in JSON order with the automatic label inserted at index
     * 0, so a region's position is its JSON index plus one. On a JSONException the stack trace is
     * printed and the names gathered so far are kept.
     */
    public static  ArrayList<String> getCountryNames(){
        ArrayList<String> countries = new ArrayList<>();
        try
        {
            JSONArray jsonArray = new JSONArray(countryJson);

            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                countries.add(jsonObject.getString("name2"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        countries.add(0, context.getString(R.string.public_automatic));

        return countries;
    }

    /**
     * Maps a code to its position in getCountryNames by way of the display name: US finds America,
     * which sits at index 2. Only the code field is matched, not the neighbor lists, so a member
     * code such as CA or an unknown code returns 0, the automatic option.
     */
    public static int getCountryPositionFrom(String countryCode){

        String countryName="";
        try
        {
            JSONArray jsonArray = new JSONArray(countryJson);

            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String temp = jsonObject.getString("code");
                if(temp.equals(countryCode)){
                    countryName += jsonObject.getString("name2");
                    break;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        ArrayList<String> countryNames = getCountryNames();
        for(int i=0; i<countryNames.size(); i++){
            if(countryNames.get(i).equals(countryName)){
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns the region's own code in braces followed by its neighbor list, such as {US}, {AG},
     * {AI}, ... for America. The neighbor part is left off when empty. A name matching no region,
     * including the automatic label, gives an empty string.
     */
    public static  String getCountryCodes(String countryName){
        String codes ="";

        try
        {
            JSONArray jsonArray = new JSONArray(countryJson);

            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String temp = jsonObject.getString("name2");
                if(temp.equals(countryName)){
                    codes += "{"+jsonObject.getString("code")+"}";
                    if(!jsonObject.getString("neighbors").equals(""))
                    codes += ", "+jsonObject.getString("neighbors");
                    return codes;
                }

            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        return codes;
    }

    /**
     * Returns the matching region's code in lower case, such as us for America, or an empty string
     * if no display name matches.
     */
    public static  String getCountryCode(String countryName){
        String code ="";

        try
        {
            JSONArray jsonArray = new JSONArray(countryJson);

            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String temp = jsonObject.getString("name2");
                if(temp.equals(countryName)){
                    code += jsonObject.getString("code");
                    break;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        return code.toLowerCase();
    }

}

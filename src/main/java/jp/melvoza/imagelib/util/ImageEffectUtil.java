/*
 * Loads named photo effects from a JSON file in the app's assets and applies them to an Android
 * Bitmap one step after another. addEffectFromAssetsFile reads the asset as Shift-JIS text, and
 * createEffectObjectArrayList turns each top-level key into an EffectObject that holds its step
 * type names and parameter lists in step order; the results are appended to mEffectObjects, which
 * the constructor fills from its given file. setEffect looks an effect up by name in that list and
 * runs its steps in order. For each step it cuts the bitmap into a 5 by 5 grid of tiles, passes
 * each tile's pixels to a NativeUtil routine and writes the result back into the same bitmap;
 * several steps read padded tiles from a copy taken before the step, and two compute whole-image
 * figures on the first tile. The parser and setEffect must agree on the order and type of every
 * step's parameters, and both compare step names against the strings supplied by EffectType.
 */
package jp.melvoza.imagelib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import jp.melvoza.nowsoku.logic.GATrackerV2;
import jp.melvoza.nowsoku.utils.LegacyUtil;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当クラスは写真加工エフェクトに関する設定を動的に差し込むためのクラス
 * <br/>その差し込み後にエフェクトを適用させるメソッド群<br/>
 * <pre><code>
 * <br/>　例）
 * 　例に記載されているコードは、すべてjsonがassetsディレクトリに存在することを前提にしています。
 *
 * 　// effect適用のためのインスタンス生成
 * 　ImageEffectUtil effectInstance = new ImageEffectUtil(context, "effect/effect.json");
 *
 * 　// bitmapにreplace_effect_nameという名前のエフェクトを適用する
 * 　bitmap = effectInstance.setEffect(bitmap, "replace_effect_name");
 * </code></pre>
 */
public class ImageEffectUtil {
    /**
     * Log tag; the reader below logs under it when reading the asset fails with an IOException.
     */
    @SuppressWarnings("unused")
    private static final String TAG = ImageEffectUtil.class.getSimpleName();


    //------------------------------------------------------------------------------------------------//
    //-- define アクセッサ
    //------------------------------------------------------------------------------------------------//

    /**
     * エフェクトオブジェクト格納用の<code>ArrayList</code>
     */
    private ArrayList<EffectObject> mEffectObjects = new ArrayList<EffectObject>(0);

    //------------------------------------------------------------------------------------------------//
    //-- define コンストラクタ
    //------------------------------------------------------------------------------------------------//

    /**
     * コンストラクタ<br/>
     * @param con コンテキスト
     * @param effectFileName エフェクトが格納されたイニシャルのjsonファイル名
     */
    public ImageEffectUtil(Context con, String effectFileName) {
        // The boolean result is dropped here. If the asset cannot be opened or parsed,
        // construction still succeeds with an empty list, and setEffect then returns every bitmap
        // unchanged. A null Context is different: getResources() runs outside the try in
        // addEffectFromAssetsFile, so the constructor throws a NullPointerException.
        addEffectFromAssetsFile(con, effectFileName);
    }

    /**
     * Hands out the internal list itself, not a copy, so a caller that adds, removes or reorders
     * entries changes what setEffect finds and which of two effects with the same name is matched
     * first.
     */
    public ArrayList<EffectObject> getEffectObjectArrayList() {
        return mEffectObjects;
    }

    //------------------------------------------------------------------------------------------------//
    //-- エフェクト設定JSONファイルをもとにEffectObjectを生成して内部変数のリストに格納する
    //------------------------------------------------------------------------------------------------//

    /**
     * Assetsのjsonファイルにより、存在しない新しいエフェクトを生成するメソッド<br/>
     * @param con コンテキスト
     * @param effectFileName エフェクトが格納されたイニシャルのjsonファイル名
     * @return 成功か失敗か
     */
    public boolean addEffectFromAssetsFile(Context con, String effectFileName) {
        // Stays true unless an exception reaches the catch below. JSON and number errors inside
        // createEffectObjectArrayList are caught there and turned into an empty list, so a
        // malformed file usually returns true with nothing added; false comes from failures such
        // as a missing asset or an effect "sort" outside the range the final reordering accepts,
        // which throws from that method's finally.
        boolean success = true;
        // Runs outside the try, so a null Context throws a NullPointerException to the caller
        // instead of returning false.
        AssetManager am = con.getResources().getAssets();

        // Declared outside the try so the finally can close it; it stays null if open throws, and
        // IOUtils.closeQuietly ignores a null argument.
        InputStream is = null;
        try {
            is = am.open(effectFileName);
            // The whole asset is decoded as Shift-JIS; a file saved in another encoding may decode
            // non-ASCII effect names differently, and such names would then no longer equal the
            // names passed to setEffect.
            String jsonString = readJSONTextFromInputStreamEncodeShiftJis(is);
            // Comes back already ordered by each effect's top-level "sort", or empty when parsing
            // failed.
            ArrayList<EffectObject> filterList = createEffectObjectArrayList(jsonString);
            // Moves the parsed effects to the end of mEffectObjects in their sorted order by
            // taking index 0 each time. Effects from an earlier call stay in front, and because
            // setEffect takes the first name match, a name repeated in a later file is never
            // reached by setEffect.
            while (filterList.size() > 0) {
                mEffectObjects.add(filterList.get(0));
                filterList.remove(0);
            }
        } catch (Exception e) {
            success = false;
            // The exception is handed to GATrackerV2 and not rethrown, so the caller learns of the
            // failure only through the false return; effects added by earlier calls are left in
            // place.
            GATrackerV2.trackEventHandledExcepton(e);
        } finally {
            // Closes the asset stream on every path, including when open failed; the reader method
            // has usually closed it already through its wrapping readers, and a second close of a
            // closed stream is harmless here because closeQuietly swallows any IOException.
            IOUtils.closeQuietly(is);
        }

        return success;
    }

    /**
     * InputStreamからjsonファイルを読み込むことによりstringを出力するメソッド
     * @param is InputStream
     * @return jsonのstring
     */
    private String readJSONTextFromInputStreamEncodeShiftJis(InputStream is) {
        // Both readers are declared outside the try so the finally can close whichever of them was
        // created, even when reading fails part way.
        InputStreamReader isr = null;
        BufferedReader br = null;
        StringBuilder jsonString = new StringBuilder();
        try {
            // Shift-JIS decoding is fixed here. Charset.forName throws an unchecked exception
            // rather than an IOException for an unsupported name, so such a failure would pass
            // this catch and end in the caller's catch.
            isr = new InputStreamReader(is, Charset.forName("SHIFT-JIS"));
            // 読み込んだテキストファイルをバッファリングする。
            br = new BufferedReader(isr);

            // Lines are appended without their line breaks, which JSON whitespace does not need;
            // readLine returns null at end of stream, which ends the loop.
            String str = br.readLine();
            while (str != null) {
                jsonString.append(str);
                str = br.readLine();
            }
        } catch (IOException e) {
            // A read error discards any partial text and returns an empty string. The JSON parser
            // rejects an empty string, so a file that fails half way contributes no effects
            // instead of a truncated set.
            jsonString.setLength(0);
            Log.e(TAG, "------ IO error ------");
        } finally {
            // Closing the BufferedReader also closes the InputStreamReader and the asset stream
            // beneath it; the next call and the caller's own close then act on readers that are
            // already closed.
            IOUtils.closeQuietly(br);
            IOUtils.closeQuietly(isr);
        }
        return jsonString.toString();
    }

    /**
     * jsonファイル形式にしたがってオブジェクトを生成するメソッド<br/>
     *<br/>
     * <pre>
     * 　エフェクトjsonファイルの構成は下記の通り（%はコメント用で..は省略を表す）
     *  {
     *     "effect_name": {
     *         %　EffectObjectのソート順（0からの連番）
     *         "sort": "0",
     *         "effectType": {
     *             %　エフェクト内での適用順（0からの連番、小さい順で適用される）
     *             "sort": "0",
     *             %　パラメーターはエフェクトタイプごとに数値、または数値文字列の配列
     *             "param0": ..
     *         }, ..
     *     }, ..
     *  }
     * </pre>
     *
     * @param jsonString jsonの文字列
     * @return ArrayList<EffectObject>
     */
    private ArrayList<EffectObject> createEffectObjectArrayList(String jsonString) {
        // Starts empty; on success it holds one EffectObject per top-level key in the order
        // names() lists them, and the finally then rearranges them by each effect's own "sort".
        ArrayList<EffectObject> returnArrayList = new ArrayList<EffectObject>(0);
        try {
            // Any JSON, number or index error from here to the end of the loop jumps to the catch,
            // which drops every effect parsed so far from this file, not just the one that failed.
            JSONObject effectsJson = new JSONObject(jsonString);
            // The final order comes from each effect's "sort", not from this key list. For an
            // object with no keys names() returns null, and the length call below then throws into
            // the catch, giving an empty result.
            JSONArray effectNames = effectsJson.names();

            for (int i = 0; i < effectNames.length(); i++) {
                String effectName = effectNames.getString(i);
                // getJSONObject throws if an effect's value is not an object, and that also
                // empties the whole result.
                JSONObject effectJson = effectsJson.getJSONObject(effectName);
                // Holds the step keys of one effect plus its own "sort" key; every key other than
                // "sort" is treated as a step.
                JSONArray effectKeys = effectJson.names();
                // The effect's position among all effects in this file. getString throws if "sort"
                // is missing, and the text is parsed as a byte, so a missing key, a non-integer or
                // a value outside -128 to 127 empties the whole result.
                byte sort = Byte.parseByte(effectJson.getString("sort"));
                // One slot per step. Since "sort" must exist (the line above throws otherwise),
                // the key count minus one is exactly the number of steps: an effect with keys
                // sort, toneCurves and noise gets two slots.
                String[] effectTypeList = new String[effectKeys.length() - 1];
                // A raw ArrayList per step holds boxed numbers or arrays whose types depend on the
                // step type; setEffect casts or reparses them by index, so the order used here is
                // the contract between the two methods.
                ArrayList[] effectParameterList = new ArrayList[effectKeys.length() - 1];
                byte alreadySortDiscovery = 0;

                for (int j = 0; j < effectKeys.length(); j++) {
                    String effectType = null;
                    int index = j - alreadySortDiscovery;

                    effectType = effectKeys.getString(j);
                    // The effect's own "sort" key is not a step and gets no slot; every other key
                    // is handled in the else branch.
                    if (effectType.equals("sort")) {
                        alreadySortDiscovery = -1;
                    } else {
                        // Each step is itself an object with its own "sort" and numbered param
                        // keys; getJSONObject throws if the step value is not an object.
                        JSONObject stepJson = effectJson.getJSONObject(effectType);
                        // The slot comes from the step's own "sort", not from the key's position
                        // in effectKeys, so steps run in "sort" order whatever order the keys
                        // appear in. Each step needs a distinct value from 0 to slots minus one; a
                        // value outside that range throws ArrayIndexOutOfBoundsException and
                        // empties the result.
                        index = Byte.parseByte(stepJson.getString("sort"));
                        effectTypeList[index] = effectType;
                        // Created before the type check, so a step whose type takes no parameters,
                        // or whose name matches no branch below, still gets an empty list and
                        // keeps its slot.
                        effectParameterList[index] = new ArrayList();

                        // Tone curves take six arrays, param0 to param5, stored as float[] in that
                        // order; setEffect casts the six entries back in the same order. For
                        // example "param0": ["0", "128", "255"] becomes float[]{0, 128, 255}.
                        if (effectType.equals(EffectType.TONECURVES.toString())) {
                            // getJSONArray throws when a param key is missing or not an array, so
                            // all six arrays must be present for the effect file to load at all.
                            JSONArray subJSONArray = stepJson.getJSONArray("param0");
                            float[] param = new float[subJSONArray.length()];
                            int k;
                            for (k = 0; k < subJSONArray.length(); k++) {
                                // Each element is read as a string and parsed, so a non-numeric
                                // element throws NumberFormatException and empties the whole
                                // result.
                                param[k] = Float.parseFloat(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param1");
                            param = new float[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Float.parseFloat(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param2");
                            param = new float[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Float.parseFloat(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param3");
                            param = new float[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Float.parseFloat(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param4");
                            param = new float[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Float.parseFloat(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param5");
                            param = new float[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Float.parseFloat(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                        } else if (effectType.equals(EffectType.CONTRASTCHANGE.toString())) {
                            // Stored as a boxed Double; setEffect later turns it back into a
                            // double through toString and parseDouble.
                            effectParameterList[index].add(stepJson.getDouble("param0"));
                        } else if (effectType.equals(EffectType.RGBCOLORADJUSTMENT.toString())) {
                            // Three ints in param0, param1, param2 order; setEffect reads indexes
                            // 0 to 2 in that same order.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getInt("param1"));
                            effectParameterList[index].add(stepJson.getInt("param2"));
                        } else if (effectType.equals(EffectType.BLACKCORNER.toString())) {
                            // One int then one double; the type stored at each index must suit the
                            // parse that setEffect applies at the same index.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getDouble("param1"));
                        } else if (effectType.equals(EffectType.NOISE.toString())) {
                            effectParameterList[index].add(stepJson.getInt("param0"));
                        } else if (effectType.equals(EffectType.MONOCHROME.toString())) {
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getInt("param1"));
                            effectParameterList[index].add(stepJson.getInt("param2"));
                        } else if (effectType.equals(EffectType.SEPIA.toString())) {
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getInt("param1"));
                            effectParameterList[index].add(stepJson.getInt("param2"));
                        } else if (effectType.equals(EffectType.HSVCOLORADJUSTMENT.toString())) {
                            // Cast to float before boxing, so the list holds Float values;
                            // setEffect reads them back with parseFloat.
                            effectParameterList[index].add((float) stepJson.getDouble("param0"));
                            effectParameterList[index].add((float) stepJson.getDouble("param1"));
                            effectParameterList[index].add((float) stepJson.getDouble("param2"));
                        } else if (effectType.equals(EffectType.POSTERIZE.toString())) {

                        } else if (effectType.equals(EffectType.COLORHALFTONE.toString())) {
                            // A single float for the colour halftone step; posterize above and the
                            // other empty branches store nothing and leave their lists empty.
                            effectParameterList[index].add((float) stepJson.getDouble("param0"));
                        } else if (effectType.equals(EffectType.MOSAIC.toString())) {

                        } else if (effectType.equals(EffectType.BLIND.toString())) {

                        } else if (effectType.equals(EffectType.FOGGY.toString())) {

                        } else if (effectType.equals(EffectType.COLORSAMPLING.toString())) {
                            // Three ints, read back by setEffect as param0 to param2 in this
                            // order.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getInt("param1"));
                            effectParameterList[index].add(stepJson.getInt("param2"));
                        } else if (effectType.equals(EffectType.CONTRASTCIRCLECHANGE.toString())) {

                        } else if (effectType.equals(EffectType.VIGNETTE.toString())) {
                            // Three ints for the vignette step; setEffect passes them ahead of the
                            // tile origin and image size.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getInt("param1"));
                            effectParameterList[index].add(stepJson.getInt("param2"));
                        } else if (effectType.equals(EffectType.DOT.toString())) {
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getInt("param1"));
                            effectParameterList[index].add(stepJson.getInt("param2"));
                        } else if (effectType.equals(EffectType.LIGHT.toString())) {
                            // Six ints, read back by setEffect by index 0 to 5 in this order.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getInt("param1"));
                            effectParameterList[index].add(stepJson.getInt("param2"));
                            effectParameterList[index].add(stepJson.getInt("param3"));
                            effectParameterList[index].add(stepJson.getInt("param4"));
                            effectParameterList[index].add(stepJson.getInt("param5"));
                        } else if (effectType.equals(EffectType.NEGATIVE.toString())) {

                        } else if (effectType.equals(EffectType.SOLARIZE.toString())) {
                            effectParameterList[index].add(stepJson.getInt("param0"));
                        } else if (effectType.equals(EffectType.EMBOSS.toString())) {
                            effectParameterList[index].add(stepJson.getInt("param0"));
                        } else if (effectType.equals(EffectType.BLUR.toString())) {
                            effectParameterList[index].add(stepJson.getInt("param0"));
                        } else if (effectType.equals(EffectType.SHARPEN.toString())) {
                            effectParameterList[index].add(stepJson.getInt("param0"));
                        } else if (effectType.equals(EffectType.COLORPRINT.toString())) {
                            // Six doubles kept as boxed Double values and reparsed as doubles in
                            // setEffect.
                            effectParameterList[index].add(stepJson.getDouble("param0"));
                            effectParameterList[index].add(stepJson.getDouble("param1"));
                            effectParameterList[index].add(stepJson.getDouble("param2"));
                            effectParameterList[index].add(stepJson.getDouble("param3"));
                            effectParameterList[index].add(stepJson.getDouble("param4"));
                            effectParameterList[index].add(stepJson.getDouble("param5"));
                        } else if (effectType.equals(EffectType.BINARIZE.toString())) {

                        } else if (effectType.equals(EffectType.PRINTART.toString())) {
                            // Two ints then three doubles; setEffect parses indexes 0 and 1 as int
                            // and 2 to 4 as double.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getInt("param1"));
                            effectParameterList[index].add(stepJson.getDouble("param2"));
                            effectParameterList[index].add(stepJson.getDouble("param3"));
                            effectParameterList[index].add(stepJson.getDouble("param4"));
                        } else if (effectType.equals(EffectType.JEALOUS.toString())) {

                        } else if (effectType.equals(EffectType.HISTOGRAMSTRETCH.toString())) {

                        } else if (effectType.equals(EffectType.OILIFY.toString())) {
                            // setEffect uses param0 as the margin it adds around each tile for
                            // this step, so a margin that pushes the padded read region past the
                            // bitmap makes getPixels throw; param1 is passed through unchanged.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getInt("param1"));
                        } else if (effectType.equals(EffectType.CIRCLEBLUR.toString())) {
                            // param0 again becomes the tile margin in setEffect; param1 is a
                            // double handed on to NativeUtil.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getDouble("param1"));
                        } else if (effectType.equals(EffectType.BOXBLUR.toString())) {
                            // param0 is the tile margin in setEffect; the two doubles are handed
                            // on to NativeUtil.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getDouble("param1"));
                            effectParameterList[index].add(stepJson.getDouble("param2"));
                        } else if (effectType.equals(EffectType.CIRCLEBLURGRADUALLY.toString())) {
                            // Same layout as circleBlur: margin first, then one double.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getDouble("param1"));
                        } else if (effectType.equals(EffectType.BOXBLURGRADUALLY.toString())) {
                            // Same layout as boxBlur: margin first, then two doubles.
                            effectParameterList[index].add(stepJson.getInt("param0"));
                            effectParameterList[index].add(stepJson.getDouble("param1"));
                            effectParameterList[index].add(stepJson.getDouble("param2"));
                        } else if (effectType.equals(EffectType.TONECURVES2STRAIGHT.toString())) {
                            // Same six-array layout as toneCurves but parsed with Integer.parseInt
                            // into int[], so an element such as "127.5" throws and empties the
                            // whole result; setEffect casts each entry to int[].
                            JSONArray subJSONArray = stepJson.getJSONArray("param0");
                            int[] param = new int[subJSONArray.length()];
                            int k;
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param1");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param2");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param3");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param4");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param5");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                        } else if (effectType.equals(EffectType.TONECURVES2UPPER.toString())) {
                            // Parsed exactly like toneCurves2Straight; only the NativeUtil routine
                            // that setEffect chooses differs.
                            JSONArray subJSONArray = stepJson.getJSONArray("param0");
                            int[] param = new int[subJSONArray.length()];
                            int k;
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param1");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param2");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param3");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param4");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param5");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                        } else if (effectType.equals(EffectType.TONECURVES2LOWER.toString())) {
                            // Parsed exactly like toneCurves2Straight as well, six int[] entries
                            // in param order.
                            JSONArray subJSONArray = stepJson.getJSONArray("param0");
                            int[] param = new int[subJSONArray.length()];
                            int k;
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param1");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param2");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param3");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param4");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                            subJSONArray = stepJson.getJSONArray("param5");
                            param = new int[subJSONArray.length()];
                            for (k = 0; k < subJSONArray.length(); k++) {
                                param[k] = Integer.parseInt(subJSONArray.getString(k));
                            }
                            effectParameterList[index].add(param);
                        }
                    }
                }
                // The constructor stores clones of both arrays; the clones are shallow, so the
                // ArrayLists inside are the same objects built above.
                returnArrayList.add(new EffectObject(effectName, sort, effectTypeList, effectParameterList));
            }
        } catch (Exception e) {
            // Replaces everything gathered so far, so one bad step or value discards every effect
            // in the file; the exception goes to GATrackerV2 instead of the caller.
            returnArrayList = new ArrayList<EffectObject>(0);
            GATrackerV2.trackEventHandledExcepton(e);
        } finally {
            // Runs after success and after the catch alike; after the catch the list is empty and
            // nothing is reordered.
            if (returnArrayList.size() > 0) {
                // Reorders by each effect's "sort", which must be a distinct value from 0 to the
                // effect count minus one. With effects A at sort 1 and B at sort 0, sortList
                // becomes [B, A]. A negative value or one at or past the count throws from this
                // finally; that exception is not caught here and reaches addEffectFromAssetsFile,
                // which then returns false.
                EffectObject[] sortList = new EffectObject[returnArrayList.size()];
                while (returnArrayList.size() > 0) {
                    EffectObject effectObject = returnArrayList.get(0);
                    sortList[effectObject.getSort()] = effectObject;
                    returnArrayList.remove(0);
                }
                returnArrayList.clear();
                // Copies the effects back in sort order and clears each array slot as it goes.
                for (int i = 0; i < sortList.length; i++) {
                    returnArrayList.add(sortList[i]);
                    sortList[i] = null;
                }
            }
        }
        return returnArrayList;
    }

    //------------------------------------------------------------------------------------------------//
    //-- メインエフェクト適用メソッド
    //------------------------------------------------------------------------------------------------//

    /**
     * エフェクトを事前にセットさせておき<br/>
     * このメソッド内でエフェクトを適応するメソッド
     * @param bitmap
     * @param effectName
     * @return エフェクトを適応させたラッピングメソッド内の出力結果
     * @throws OutOfMemoryError 
     */
    public Bitmap setEffect(Bitmap bitmap, String effectName) throws OutOfMemoryError {

        // Linear search taking the first effect whose name equals effectName. With no match, or a
        // null effectName (String.equals(null) is false), effectObject stays null.
        EffectObject effectObject = null;
        for (int i = 0; i < mEffectObjects.size(); i++) {
            EffectObject subEffectObject = mEffectObjects.get(i);
            if (subEffectObject.getEffectName().equals(effectName)) {
                effectObject = subEffectObject;
                break;
            }
        }

        // An unknown name and an effect with a null or empty step list both return the input
        // bitmap with its pixels untouched.
        if (effectObject != null) {
            if (effectObject.getEffectTypeList() != null && effectObject.getEffectTypeList().length != 0) {
                // 画像を縦横BASECHUNKSIZE分割したブロックごとにエフェクトを適用する
                final int BASECHUNKSIZE = 5;
                // Holds a full copy of the bitmap while a padded-read step runs; it is created on
                // tile 0 of that step and recycled on tile 24.
                Bitmap specialBitmap = null;
                // Whole-image channel sums for binarize, kept in long: a 4000 by 3000 image with
                // every red value at 255 gives a red sum of 3,060,000,000, beyond the int range.
                long totalR = 0, totalG = 0, totalB = 0;
                // Smallest and largest r+g+b over the whole image for histogramStretch, filled on
                // that step's first tile.
                int minRGB = 0, maxRGB = 0;
                // Size of every tile except those in the last column and row, which also take the
                // remainder. For a 1003 by 600 bitmap BASEWIDTH is 200, so columns start at 0,
                // 200, 400, 600 and 800, and the last one is 203 wide, ending at 1003.
                int BASEWIDTH = bitmap.getWidth() / BASECHUNKSIZE;
                int BASEHEIGHT = bitmap.getHeight() / BASECHUNKSIZE;
                // width and height hold the current tile size and are reassigned for every tile;
                // the dot step also reuses them as the top-left corner of each dot.
                int width = BASEWIDTH, height = BASEHEIGHT;
                // Buffers sized for one base tile; they are rebuilt whenever a tile has a
                // different size or a padded step has left a differently sized pixels array
                // behind.
                int pixels[] = new int[width * height];
                int outPixels[] = pixels.clone();

                // Steps run in slot order, and each step finishes all its tiles and writes them
                // back before the next step starts, so every step works on the full result of the
                // steps before it.
                for (int i = 0; i < effectObject.getEffectTypeList().length; i++) {
                    // The raw list built by the parser for this step; entries are read by index
                    // below in the order the parser added them.
                    ArrayList parameterList = effectObject.getEffectParameterList()[i];
                    TILES:
                    for (byte j = 0; j < Math.pow(BASECHUNKSIZE, 2); j++) {
                        // The tile origin uses the base tile size, so the last column still starts
                        // at four times BASEWIDTH even though it is wider.
                        int startX = (j % BASECHUNKSIZE) * (bitmap.getWidth() / BASECHUNKSIZE);
                        int startY = (j / BASECHUNKSIZE) * (bitmap.getHeight() / BASECHUNKSIZE);
                        // Only the last column absorbs the width remainder, and only the last row
                        // below absorbs the height remainder.
                        if (j % BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                            width = bitmap.getWidth() / BASECHUNKSIZE + bitmap.getWidth() % BASECHUNKSIZE;
                        } else {
                            width = BASEWIDTH;
                        }
                        if (j / BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                            height = bitmap.getHeight() / BASECHUNKSIZE + bitmap.getHeight() % BASECHUNKSIZE;
                        } else {
                            height = BASEHEIGHT;
                        }
                        // The third test catches what the first two miss. With the 1003-wide
                        // example, the last tile of a row leaves pixels at 203 times the height;
                        // the next row's first tile is base size again, so only the length test
                        // notices and rebuilds both buffers to width * height. Padded steps that
                        // replace pixels are caught the same way.
                        if (width != BASEWIDTH || height != BASEHEIGHT || pixels.length != BASEWIDTH * BASEHEIGHT) {
                            pixels = new int[width * height];
                            outPixels = pixels.clone();
                        }
                        // Reads the tile with its own width as the stride, so row r of the tile
                        // starts at pixels[r * width]; Bitmap.getPixels throws if the region
                        // leaves the bitmap.
                        bitmap.getPixels(pixels, 0, width, startX, startY, width, height);
                        ////////////////////////////////////////////////////////////////////////////////////////////////////////
                        //これ以下のみ 書き加えるエフェクトによってカスタマイズとなる
                        if (effectObject.getEffectTypeList()[i].equals(EffectType.TONECURVES.toString())) {
                            // These casts must match the parser: toneCurves entries are float[],
                            // while the toneCurves2 variants below hold int[]; a mismatch throws
                            // ClassCastException out of setEffect.
                            float[] rx = (float[]) parameterList.get(0);
                            float[] ry = (float[]) parameterList.get(1);
                            float[] gx = (float[]) parameterList.get(2);
                            float[] gy = (float[]) parameterList.get(3);
                            float[] bx = (float[]) parameterList.get(4);
                            float[] by = (float[]) parameterList.get(5);
                            NativeUtil.toToneCurvesNative(pixels, outPixels, width, height, rx, ry, gx, gy, bx, by);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.CONTRASTCHANGE.toString())) {
                            // Parameters come back through toString and a parse because the list
                            // is raw; the Double stored by the parser prints as text such as
                            // "1.5", which parseDouble reads back.
                            double param0 = Double.parseDouble(parameterList.get(0).toString());
                            // Only the tile's own pixels and size are passed, so this step sees
                            // each tile in isolation.
                            NativeUtil.toContrastChange(pixels, outPixels, width, height, param0);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.RGBCOLORADJUSTMENT.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            int param1 = Integer.parseInt(parameterList.get(1).toString());
                            int param2 = Integer.parseInt(parameterList.get(2).toString());
                            NativeUtil.toRgbColorAdjustment(pixels, outPixels, width, height, param0, param1, param2);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.BLACKCORNER.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            double param1 = Double.parseDouble(parameterList.get(1).toString());
                            // The tile origin and full bitmap size are passed along with the tile;
                            // without them a per-tile call would have no way to tell where its
                            // pixels sit in the whole image.
                            NativeUtil.toBlackCorner(pixels, outPixels, width, height, param0, param1, startX, startY, bitmap.getWidth(), bitmap.getHeight());
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.NOISE.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            NativeUtil.toNoiseNative(pixels, outPixels, width, height, param0);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.MONOCHROME.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            int param1 = Integer.parseInt(parameterList.get(1).toString());
                            int param2 = Integer.parseInt(parameterList.get(2).toString());
                            NativeUtil.toMonochromeNative(pixels, outPixels, width, height, param0, param1, param2);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.SEPIA.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            int param1 = Integer.parseInt(parameterList.get(1).toString());
                            int param2 = Integer.parseInt(parameterList.get(2).toString());
                            NativeUtil.toSepiaNative(pixels, outPixels, width, height, param0, param1, param2);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.HSVCOLORADJUSTMENT.toString())) {
                            // The Float values stored by the parser are printed and parsed back as
                            // float.
                            float param0 = Float.parseFloat(parameterList.get(0).toString());
                            float param1 = Float.parseFloat(parameterList.get(1).toString());
                            float param2 = Float.parseFloat(parameterList.get(2).toString());
                            NativeUtil.toHsvColorAdjustment(pixels, outPixels, width, height, param0, param1, param2);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.POSTERIZE.toString())) {
                            // No parameters; the empty list the parser stores for posterize is not
                            // read.
                            NativeUtil.toPosterizeNative(pixels, outPixels, width, height);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.COLORHALFTONE.toString())) {
                            float param0 = Float.parseFloat(parameterList.get(0).toString());
                            // This call gets the tile origin along with the parsed float, but not
                            // the full image size.
                            NativeUtil.toColorHalftone(pixels, outPixels, width, height, startX, startY, param0);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.MOSAIC.toString())) {
                            NativeUtil.toMosaicNative(pixels, outPixels, width, height, bitmap.getWidth(), bitmap.getHeight());
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.BLIND.toString())) {
                            // Blind, and foggy below, get only the vertical origin and full
                            // height, not the horizontal position.
                            NativeUtil.toBlindNative(pixels, outPixels, width, height, startY, bitmap.getHeight());
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.FOGGY.toString())) {
                            NativeUtil.toFoggyNative(pixels, outPixels, width, height, startY, bitmap.getHeight());
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.COLORSAMPLING.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            int param1 = Integer.parseInt(parameterList.get(1).toString());
                            int param2 = Integer.parseInt(parameterList.get(2).toString());
                            NativeUtil.toColorSamplingNative(pixels, outPixels, width, height, param0, param1, param2);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.CONTRASTCIRCLECHANGE.toString())) {
                            // Gets the tile origin and full size but no JSON parameters; the
                            // parser stores an empty list for this step.
                            NativeUtil.toContrastCircleChangeNative(pixels, outPixels, width, height, startX, startY, bitmap.getWidth(), bitmap.getHeight());
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.VIGNETTE.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            int param1 = Integer.parseInt(parameterList.get(1).toString());
                            int param2 = Integer.parseInt(parameterList.get(2).toString());
                            // The three ints come first, in the parser's param0 to param2 order,
                            // followed by the tile origin and full size.
                            NativeUtil.toVignetteNative(pixels, outPixels, width, height, param0, param1, param2, startX, startY, bitmap.getWidth(), bitmap.getHeight());
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.DOT.toString())) {
                            // The dot step reads three ints: how many dots to place, a brightness,
                            // and a switch for where dots may go, where 2 selects the border
                            // layout, 1 keeps dots out of the centre and other values allow
                            // anywhere.
                            int num         = Integer.parseInt(parameterList.get(0).toString());
                            int brightness 	= Integer.parseInt(parameterList.get(1).toString());
                            int dispersionSw       	= Integer.parseInt(parameterList.get(2).toString());

                            // DOT draws directly onto the whole bitmap through a Canvas instead of
                            // working tile by tile. It runs once and then leaves the tile loop
                            // through break TILES, so no tile is written back for this step.
                            Canvas canvas = new Canvas(bitmap);
                            // Brightness is clamped to 1 to 10 and later sets the alpha as 255 *
                            // brightness / 10 / 2 in integer arithmetic: 10 gives 127, 4 gives 51
                            // and 1 gives 12.
                            if(brightness < 1) brightness = 1;
                            if(brightness > 10) brightness = 10;
                            int dotIndex = 0;
                            int counter = 0;
                            // The border layout places 20 dots whatever count the JSON gave, since
                            // that layout rejects no dots.
                            if(dispersionSw == 2){
                                num = 20;
                            }
                            // Stops after num accepted dots or once counter passes num * 5.
                            // counter grows on every pass, rejected ones included, so at most num
                            // * 5 + 1 passes run: a num of 10 allows 51 tries even if most land in
                            // the excluded centre.
                            for( dotIndex=0; dotIndex < num && counter <= num*5; dotIndex++){
                                counter++;
                                int dotWidth = 0,dotHeight = 0;

                                if( dispersionSw != 2){
                                    // Random size from a twentieth of the mean side up to that
                                    // plus a sixth: for 1200 by 800 the mean is 1000, so
                                    // (int)(Math.random() * 166) is 0 to 165 and dotWidth is 50 to
                                    // 215. The position is random within the bitmap less the dot
                                    // size, so the dot's box stays inside the bitmap.
                                    dotWidth = (int)(Math.random() * ((bitmap.getWidth()+bitmap.getHeight()) / 2 / 6)) + ((bitmap.getWidth()+bitmap.getHeight()) / 2 / 20);
                                    dotHeight		= dotWidth;
                                    width 	= (int)(Math.random() * (bitmap.getWidth()-dotWidth));
                                    height 	= (int)(Math.random() * (bitmap.getHeight()-dotHeight));
                                }else{//画面の端まで白抜けを広げる
                                    // Border dots have a diameter of height / 6. Indices 0 to 5 go
                                    // down the left edge and 6 to 11 down the right edge. Indices
                                    // 12 to 15 go along the top and 16 to 19 along the bottom,
                                    // spaced out by borderDotGap across the remaining width.
                                    float borderDotSize = (float)bitmap.getHeight()/6;
                                    dotWidth = (int)borderDotSize;
                                    dotHeight = dotWidth;
                                    // For a 1000 by 600 bitmap the dots are 100 across and
                                    // borderDotGap is (1000 - 600) / 5 = 80, so top and bottom
                                    // dots start at x = 180, 360, 540 and 720, and the right
                                    // column sits at x = 900.
                                    float borderDotGap = (bitmap.getWidth()- (borderDotSize*6))/5;
                                    if(dotIndex <= 5){
                                        width	= 0;
                                        height 	= (int)(borderDotSize*dotIndex);
                                    }else if(dotIndex <= 11){
                                        width 	= (int)(bitmap.getWidth()-borderDotSize);
                                        height 	= (int)(borderDotSize*(dotIndex-6));
                                    }else if(dotIndex <= 15){
                                        width 	=  (int)((borderDotSize+borderDotGap)*(dotIndex-11));
                                        height 	=  0;
                                    }else{
                                        width 	=  (int)((borderDotSize+borderDotGap)*(dotIndex-15));
                                        height	=  (int)(bitmap.getHeight()-borderDotSize);
                                    }
                                }

                                // With switch 1, a dot whose box reaches into the middle region
                                // from 30% to 70% of each side is rejected and dotIndex is stepped
                                // back so the same index is tried again. For a 1000-wide bitmap
                                // that region spans x 300 to 700, so a dot at x = 650 with width
                                // 100 overlaps it horizontally and is rejected if it also overlaps
                                // vertically.
                                if((dispersionSw == 1)
                                        && (width+dotWidth >= bitmap.getWidth()*3/10)
                                        && (width <= bitmap.getWidth()*7/10)
                                        && (height+dotHeight >= bitmap.getHeight()*3/10)
                                        && (height <= bitmap.getHeight()*7/10)
                                        ){
                                    dotIndex--;

                                }else{
                                    // Each channel is 156 to 255 because Math.random() * 100 stays
                                    // below 100, so every channel of every dot is at least 156.
                                    int dotR  = (int)(Math.random() * 100 + 156);
                                    int dotG  = (int)(Math.random() * 100 + 156);
                                    int dotB  = (int)(Math.random() * 100 + 156);

                                    Paint p = new Paint();
                                    p.setColor(Color.rgb(dotR,dotG,dotB));
                                    // setAlpha after setColor replaces the full alpha that
                                    // Color.rgb gives, so a dot is drawn with alpha 127 at most.
                                    p.setAlpha(255*brightness/10/2);

                                    p.setAntiAlias(true);
                                    // The second oval covers the middle three fifths of the first
                                    // with the same paint, so the centre is painted twice and
                                    // comes out more opaque than the rim.
                                    canvas.drawOval(new RectF(width, height, width+dotWidth, height+dotHeight), p);
                                    canvas.drawOval(new RectF(dotWidth/5+width, dotHeight/5+height, dotWidth*4/5+width, dotHeight*4/5+height), p);
                                }
                            }

                            break TILES;
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.LIGHT.toString())) {
                            // Six ints in the parser's order, followed in the call by the tile
                            // origin and full size.
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            int param1 = Integer.parseInt(parameterList.get(1).toString());
                            int param2 = Integer.parseInt(parameterList.get(2).toString());
                            int param3 = Integer.parseInt(parameterList.get(3).toString());
                            int param4 = Integer.parseInt(parameterList.get(4).toString());
                            int param5 = Integer.parseInt(parameterList.get(5).toString());
                            NativeUtil.toLightNative(pixels, outPixels, width, height, param0, param1, param2, param3, param4, param5, startX, startY, bitmap.getWidth(), bitmap.getHeight());
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.NEGATIVE.toString())) {
                            // Negative has no parameters; the parser's empty list is not read.
                            NativeUtil.toNegativeNative(pixels, outPixels, width, height);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.SOLARIZE.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            NativeUtil.toSolarizeNative(pixels, outPixels, width, height, param0);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.EMBOSS.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            NativeUtil.toEmbossNative(pixels, outPixels, width, height, param0);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.BLUR.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            // The copy is taken on the first tile, before any tile of this step is
                            // written back, so every later tile reads its neighbours' pixels as
                            // they were before the step rather than already processed ones.
                            if (j == 0) {
                                specialBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            int subStartX = 0;
                            int subStartY = 0;
                            // Interior tiles reach param0 pixels left and up into the neighbouring
                            // tiles; tiles in the left column or top row start at 0 because there
                            // is nothing beyond the image edge.
                            if (j % BASECHUNKSIZE > 0) {
                                subStartX = startX - param0;
                            }
                            if (j / BASECHUNKSIZE > 0) {
                                subStartY = startY - param0;
                            }
                            // The padded size adds param0 on each side, then removes one margin
                            // for a side on the image border. For a 1000-wide image and param0 =
                            // 3, column 0 reads x 0 to 202, column 2 reads 397 to 602, and column
                            // 4 reads 797 to 999.
                            int subWidth = width + param0 * 2;
                            int subHeight = height + param0 * 2;
                            if (j % BASECHUNKSIZE == 0 || j % BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subWidth -= param0;
                            }
                            if (j / BASECHUNKSIZE == 0 || j / BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subHeight -= param0;
                            }
                            // pixels is replaced by the padded buffer while outPixels keeps the
                            // tile size that setPixels writes back; the length test at the top of
                            // the loop rebuilds pixels for the next tile.
                            pixels = new int[subWidth * subHeight];
                            specialBitmap.getPixels(pixels, 0, subWidth, subStartX, subStartY, subWidth, subHeight);
                            // Both the padded size and the tile size are passed, together with the
                            // tile origin and full image size.
                            NativeUtil.toBlurNative(pixels, outPixels, subWidth, subHeight, width, height, startX, startY, bitmap.getWidth(), bitmap.getHeight(), param0);
                            // Tile 24 is the last of the step, so the copy is released there; the
                            // next padded step takes a fresh copy of the updated bitmap.
                            if (j == Math.pow(BASECHUNKSIZE, 2) - 1) {
                                specialBitmap.recycle();
                                specialBitmap = null;
                            }
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.SHARPEN.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            if (j == 0) {
                                specialBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            int subStartX = 0;
                            int subStartY = 0;
                            if (j % BASECHUNKSIZE > 0) {
                                // Sharpen uses a fixed one-pixel margin whatever param0 is, so
                                // param0 only reaches NativeUtil.
                                subStartX = startX - 1;
                            }
                            if (j / BASECHUNKSIZE > 0) {
                                subStartY = startY - 1;
                            }
                            int subWidth = width + 2;
                            int subHeight = height + 2;
                            if (j % BASECHUNKSIZE == 0 || j % BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subWidth--;
                            }
                            if (j / BASECHUNKSIZE == 0 || j / BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subHeight--;
                            }
                            pixels = new int[subWidth * subHeight];
                            specialBitmap.getPixels(pixels, 0, subWidth, subStartX, subStartY, subWidth, subHeight);
                            NativeUtil.toSharpenNative(pixels, outPixels, subWidth, subHeight, width, height, startX, startY, bitmap.getWidth(), bitmap.getHeight(), param0);
                            if (j == Math.pow(BASECHUNKSIZE, 2) - 1) {
                                specialBitmap.recycle();
                                specialBitmap = null;
                            }
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.COLORPRINT.toString())) {
                            double param0 = Double.parseDouble(parameterList.get(0).toString());
                            double param1 = Double.parseDouble(parameterList.get(1).toString());
                            double param2 = Double.parseDouble(parameterList.get(2).toString());
                            double param3 = Double.parseDouble(parameterList.get(3).toString());
                            double param4 = Double.parseDouble(parameterList.get(4).toString());
                            double param5 = Double.parseDouble(parameterList.get(5).toString());
                            NativeUtil.toColorprintNative(pixels, outPixels, width, height, param0, param1, param2, param3, param4, param5);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.BINARIZE.toString())) {
                            // Totals are taken once, on the first tile and before any output of
                            // this step is written, from the bitmap as the earlier steps left it;
                            // every tile then gets the same whole-image sums.
                            if (j == 0) {
                                //二値化用計算
                                totalR = 0;
                                totalG = 0;
                                totalB = 0;
                                for (int k = 0; k < bitmap.getHeight(); k++) {
                                    for (int l = 0; l < bitmap.getWidth(); l++) {
                                        int pixel = bitmap.getPixel(l, k);
                                        totalR += Color.red(pixel);
                                        totalG += Color.green(pixel);
                                        totalB += Color.blue(pixel);
                                    }
                                }
                            }
                            // Each tile gets the whole-image size along with the totals.
                            NativeUtil.toBinarizeNative(pixels, outPixels, width, height, bitmap.getWidth(), bitmap.getHeight(), totalR, totalG, totalB);
                            //---------------------------------------------------------------------------------------------------
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.PRINTART.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            int param1 = Integer.parseInt(parameterList.get(1).toString());
                            double param2 = Double.parseDouble(parameterList.get(2).toString());
                            double param3 = Double.parseDouble(parameterList.get(3).toString());
                            double param4 = Double.parseDouble(parameterList.get(4).toString());
                            if (j == 0) {
                                specialBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            int subStartX = 0;
                            int subStartY = 0;
                            if (j % BASECHUNKSIZE > 0) {
                                // Print art reads a fixed two-pixel margin; its five parameters
                                // are handed on unchanged.
                                subStartX = startX - 2;
                            }
                            if (j / BASECHUNKSIZE > 0) {
                                subStartY = startY - 2;
                            }
                            int subWidth = width + 2 + 2;
                            int subHeight = height + 2 + 2;
                            if (j % BASECHUNKSIZE == 0 || j % BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subWidth -= 2;
                            }
                            if (j / BASECHUNKSIZE == 0 || j / BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subHeight -= 2;
                            }
                            pixels = new int[subWidth * subHeight];
                            specialBitmap.getPixels(pixels, 0, subWidth, subStartX, subStartY, subWidth, subHeight);
                            // Scratch array the size of the padded region, allocated fresh for
                            // every tile and handed to NativeUtil.
                            int[] workPixels = new int[subWidth * subHeight];
                            NativeUtil.toPrintartNative(pixels, outPixels, subWidth, subHeight, width, height, startX, startY, bitmap.getWidth(), bitmap.getHeight(), workPixels, param0, param1, param2, param3, param4);
                            if (j == Math.pow(BASECHUNKSIZE, 2) - 1) {
                                specialBitmap.recycle();
                                specialBitmap = null;
                            }
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.JEALOUS.toString())) {
                            if (j == 0) {
                                specialBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            int subStartX = 0;
                            int subStartY = 0;
                            if (j % BASECHUNKSIZE > 0) {
                                // Same fixed two-pixel margin as printArt, with no parameters from
                                // the JSON.
                                subStartX = startX - 2;
                            }
                            if (j / BASECHUNKSIZE > 0) {
                                subStartY = startY - 2;
                            }
                            int subWidth = width + 4;
                            int subHeight = height + 4;
                            if (j % BASECHUNKSIZE == 0 || j % BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subWidth -= 2;
                            }
                            if (j / BASECHUNKSIZE == 0 || j / BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subHeight -= 2;
                            }
                            pixels = new int[subWidth * subHeight];
                            specialBitmap.getPixels(pixels, 0, subWidth, subStartX, subStartY, subWidth, subHeight);
                            NativeUtil.toJealousSobel(pixels, outPixels, subWidth, subHeight, width, height, startX, startY, bitmap.getWidth(), bitmap.getHeight());
                            if (j == Math.pow(BASECHUNKSIZE, 2) - 1) {
                                specialBitmap.recycle();
                                specialBitmap = null;
                            }
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.HISTOGRAMSTRETCH.toString())) {
                            if (j == 0) {
                                // 765 is the highest possible r+g+b and -300 lies below the
                                // lowest, so after the scan both hold real sums; a first pixel of
                                // (10, 20, 30) sets both to 60.
                                minRGB = 765;
                                maxRGB = -300;
                                for (int k = 0; k < bitmap.getHeight(); k++) {
                                    for (int l = 0; l < bitmap.getWidth(); l++) {
                                        int pixel = bitmap.getPixel(l, k);
                                        int rgb = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel); // r + g + b の合計値
                                        minRGB = rgb < minRGB ? rgb : minRGB;
                                        maxRGB = rgb > maxRGB ? rgb : maxRGB;
                                    }
                                }
                            }
                            // Every tile gets the same whole-image minimum and maximum.
                            NativeUtil.toHistogramStretch(pixels, outPixels, width, height, minRGB, maxRGB);
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.OILIFY.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            int param1 = Integer.parseInt(parameterList.get(1).toString());
                            if (j == 0) {
                                specialBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            int subStartX = 0;
                            int subStartY = 0;
                            if (j % BASECHUNKSIZE > 0) {
                                // Same margin scheme as blur, with param0 as the margin; param1 is
                                // handed on unchanged.
                                subStartX = startX - param0;
                            }
                            if (j / BASECHUNKSIZE > 0) {
                                subStartY = startY - param0;
                            }
                            int subWidth = width + param0 * 2;
                            int subHeight = height + param0 * 2;
                            if (j % BASECHUNKSIZE == 0 || j % BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subWidth -= param0;
                            }
                            if (j / BASECHUNKSIZE == 0 || j / BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subHeight -= param0;
                            }
                            pixels = new int[subWidth * subHeight];
                            specialBitmap.getPixels(pixels, 0, subWidth, subStartX, subStartY, subWidth, subHeight);
                            NativeUtil.toOilify(pixels, outPixels, subWidth, subHeight, width, height, startX, startY, bitmap.getWidth(), bitmap.getHeight(), param0, param1);
                            if (j == Math.pow(BASECHUNKSIZE, 2) - 1) {
                                specialBitmap.recycle();
                                specialBitmap = null;
                            }
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.CIRCLEBLUR.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            double param1 = Double.parseDouble(parameterList.get(1).toString());
                            if (j == 0) {
                                specialBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            int subStartX = 0;
                            int subStartY = 0;
                            if (j % BASECHUNKSIZE > 0) {
                                // Margin scheme as in blur, with param0 as the margin and param1
                                // passed on.
                                subStartX = startX - param0;
                            }
                            if (j / BASECHUNKSIZE > 0) {
                                subStartY = startY - param0;
                            }
                            int subWidth = width + param0 * 2;
                            int subHeight = height + param0 * 2;
                            if (j % BASECHUNKSIZE == 0 || j % BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subWidth -= param0;
                            }
                            if (j / BASECHUNKSIZE == 0 || j / BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subHeight -= param0;
                            }
                            pixels = new int[subWidth * subHeight];
                            specialBitmap.getPixels(pixels, 0, subWidth, subStartX, subStartY, subWidth, subHeight);
                            NativeUtil.toCircleBlurNative(pixels, outPixels, subWidth, subHeight, width, height, startX, startY, bitmap.getWidth(), bitmap.getHeight(), param0, param1);
                            if (j == Math.pow(BASECHUNKSIZE, 2) - 1) {
                                specialBitmap.recycle();
                                specialBitmap = null;
                            }
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.BOXBLUR.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            double param1 = Double.parseDouble(parameterList.get(1).toString());
                            double param2 = Double.parseDouble(parameterList.get(2).toString());
                            if (j == 0) {
                                specialBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            int subStartX = 0;
                            int subStartY = 0;
                            if (j % BASECHUNKSIZE > 0) {
                                // Margin scheme as in blur, with param0 as the margin; both
                                // doubles are passed on.
                                subStartX = startX - param0;
                            }
                            if (j / BASECHUNKSIZE > 0) {
                                subStartY = startY - param0;
                            }
                            int subWidth = width + param0 * 2;
                            int subHeight = height + param0 * 2;
                            if (j % BASECHUNKSIZE == 0 || j % BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subWidth -= param0;
                            }
                            if (j / BASECHUNKSIZE == 0 || j / BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subHeight -= param0;
                            }
                            pixels = new int[subWidth * subHeight];
                            specialBitmap.getPixels(pixels, 0, subWidth, subStartX, subStartY, subWidth, subHeight);
                            NativeUtil.toBoxBlurNative(pixels, outPixels, subWidth, subHeight, width, height, startX, startY, bitmap.getWidth(), bitmap.getHeight(), param0, param1, param2);
                            if (j == Math.pow(BASECHUNKSIZE, 2) - 1) {
                                specialBitmap.recycle();
                                specialBitmap = null;
                            }
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.CIRCLEBLURGRADUALLY.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            double param1 = Double.parseDouble(parameterList.get(1).toString());
                            if (j == 0) {
                                specialBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            int subStartX = 0;
                            int subStartY = 0;
                            if (j % BASECHUNKSIZE > 0) {
                                // Margin scheme as in blur, with param0 as the margin.
                                subStartX = startX - param0;
                            }
                            if (j / BASECHUNKSIZE > 0) {
                                subStartY = startY - param0;
                            }
                            int subWidth = width + param0 * 2;
                            int subHeight = height + param0 * 2;
                            if (j % BASECHUNKSIZE == 0 || j % BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subWidth -= param0;
                            }
                            if (j / BASECHUNKSIZE == 0 || j / BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subHeight -= param0;
                            }
                            pixels = new int[subWidth * subHeight];
                            specialBitmap.getPixels(pixels, 0, subWidth, subStartX, subStartY, subWidth, subHeight);
                            NativeUtil.toCircleBlurGraduallyNative(pixels, outPixels, subWidth, subHeight, width, height, startX, startY, bitmap.getWidth(), bitmap.getHeight(), param0, param1);
                            if (j == Math.pow(BASECHUNKSIZE, 2) - 1) {
                                specialBitmap.recycle();
                                specialBitmap = null;
                            }
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.BOXBLURGRADUALLY.toString())) {
                            int param0 = Integer.parseInt(parameterList.get(0).toString());
                            double param1 = Double.parseDouble(parameterList.get(1).toString());
                            double param2 = Double.parseDouble(parameterList.get(2).toString());
                            if (j == 0) {
                                specialBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            int subStartX = 0;
                            int subStartY = 0;
                            if (j % BASECHUNKSIZE > 0) {
                                // Margin scheme as in blur, with param0 as the margin; both
                                // doubles are passed on.
                                subStartX = startX - param0;
                            }
                            if (j / BASECHUNKSIZE > 0) {
                                subStartY = startY - param0;
                            }
                            int subWidth = width + param0 * 2;
                            int subHeight = height + param0 * 2;
                            if (j % BASECHUNKSIZE == 0 || j % BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subWidth -= param0;
                            }
                            if (j / BASECHUNKSIZE == 0 || j / BASECHUNKSIZE == BASECHUNKSIZE - 1) {
                                subHeight -= param0;
                            }
                            pixels = new int[subWidth * subHeight];
                            specialBitmap.getPixels(pixels, 0, subWidth, subStartX, subStartY, subWidth, subHeight);
                            NativeUtil.toBoxBlurGraduallyNative(pixels, outPixels, subWidth, subHeight, width, height, startX, startY, bitmap.getWidth(), bitmap.getHeight(), param0, param1, param2);
                            if (j == Math.pow(BASECHUNKSIZE, 2) - 1) {
                                specialBitmap.recycle();
                                specialBitmap = null;
                            }
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.TONECURVES2STRAIGHT.toString())) {
                            // These int[] casts match the Integer.parseInt arrays the parser
                            // builds for all three toneCurves2 variants.
                            int[] rx = (int[]) parameterList.get(0);
                            int[] ry = (int[]) parameterList.get(1);
                            int[] gx = (int[]) parameterList.get(2);
                            int[] gy = (int[]) parameterList.get(3);
                            int[] bx = (int[]) parameterList.get(4);
                            int[] by = (int[]) parameterList.get(5);
                            NativeUtil.toToneCurves2StraightNative(pixels, outPixels, width, height, rx, ry, gx, gy, bx, by);
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.TONECURVES2UPPER.toString())) {
                            int[] rx = (int[]) parameterList.get(0);
                            int[] ry = (int[]) parameterList.get(1);
                            int[] gx = (int[]) parameterList.get(2);
                            int[] gy = (int[]) parameterList.get(3);
                            int[] bx = (int[]) parameterList.get(4);
                            int[] by = (int[]) parameterList.get(5);
                            NativeUtil.toToneCurves2UpperNative(pixels, outPixels, width, height, rx, ry, gx, gy, bx, by);
                        } else if (effectObject.getEffectTypeList()[i].equals(EffectType.TONECURVES2LOWER.toString())) {
                            int[] rx = (int[]) parameterList.get(0);
                            int[] ry = (int[]) parameterList.get(1);
                            int[] gx = (int[]) parameterList.get(2);
                            int[] gy = (int[]) parameterList.get(3);
                            int[] bx = (int[]) parameterList.get(4);
                            int[] by = (int[]) parameterList.get(5);
                            NativeUtil.toToneCurves2LowerNative(pixels, outPixels, width, height, rx, ry, gx, gy, bx, by);
                        }
                        ////////////////////////////////////////////////////////////////////////////////////////////////////////
                        bitmap.setPixels(outPixels, 0, width, startX, startY, width, height);
                    }
                    // Called once per step, after all tiles of that step are written back.
                    LegacyUtil.gc();
                }
                // Runs once, after the last step.
                System.gc();

            } else {
                // 何もしない
            }
        } else {
            // 何もしない
        }
        // The same Bitmap object comes back in every case; when an effect ran, its pixels were
        // rewritten in place through setPixels and, for dot, through a Canvas. Both need a mutable
        // bitmap and throw IllegalStateException on an immutable one.
        return bitmap;
    }

    /**
     * エフェクトオブジェクトインナークラス
     */
    public static class EffectObject {
        /**
         * Name that setEffect compares with equals.
         */
        private String mEffectName;
        /**
         * Position among the effects of one file; the parser's reordering uses it directly as an
         * array index.
         */
        private byte mSort;
        /**
         * Step type strings in apply order, compared against EffectType toString values.
         */
        private String[] mEffectTypeList;
        /**
         * Raw parameter lists per step; index i belongs to mEffectTypeList[i].
         */
        private ArrayList[] mEffectParameterList;

        /**
         * コンストラクタ
         * @param en エフェクトネーム
         * @param so ソート順
         * @param et エフェクトタイプリスト
         * @param ep エフェクトパラメーターリスト
         */
        public EffectObject(String en, byte so, String[] et, ArrayList[] ep) {
            mEffectName = en;
            mSort = so;
            // Array clones are shallow: the stored arrays are new, but the ArrayLists inside the
            // parameter array are the caller's objects. A null array stays null, and setEffect
            // treats a null type list as an effect with no steps.
            if (et != null) mEffectTypeList = et.clone();
            if (ep != null) mEffectParameterList = ep.clone();
        }

        /**
         * エフェクトネーム取得メソッド
         * @return エフェクトネーム
         */
        public String getEffectName() {
            return mEffectName;
        }

        /**
         * ソート順取得メソッド
         * @return ソート順
         */
        public byte getSort() {
            return mSort;
        }

        /**
         * エフェクトタイプリスト取得メソッド
         * @return エフェクトタイプリスト
         */
        public String[] getEffectTypeList() {
            // Returns the stored array itself, so writes by a caller change the steps that
            // setEffect runs.
            return mEffectTypeList;
        }

        /**
         * エフェクトパラメーターリスト取得メソッド
         * @return エフェクトパラメーターリスト
         */
        public ArrayList[] getEffectParameterList() {
            // Also the stored array itself, with the same shared lists.
            return mEffectParameterList;
        }
    }

    /**
     * Each constant carries the key used in the effect JSON. All matching in this class goes
     * through toString, while name() and valueOf still use the upper-case constant names. Adding
     * an effect needs a constant here plus matching branches in both the parser and setEffect.
     */
    public static enum EffectType {
        TONECURVES("toneCurves"),
        CONTRASTCHANGE("contrastChange"),
        RGBCOLORADJUSTMENT("rgbColorAdjustment"),
        BLACKCORNER("blackCorner"),
        NOISE("noise"),
        MONOCHROME("monochrome"),
        SEPIA("sepia"),
        HSVCOLORADJUSTMENT("hsvColorAdjustment"),
        POSTERIZE("posterize"),
        COLORHALFTONE("colorHalftone"),
        MOSAIC("mosaic"),
        BLIND("blind"),
        FOGGY("foggy"),
        COLORSAMPLING("colorSampling"),
        CONTRASTCIRCLECHANGE("contrastCircleChange"),
        VIGNETTE("vignette"),
        DOT("dot"),
        LIGHT("light"),
        NEGATIVE("negative"),
        SOLARIZE("solarize"),
        EMBOSS("emboss"),
        BLUR("blur"),
        SHARPEN("sharpen"),
        COLORPRINT("colorPrint"),
        BINARIZE("binarize"),
        PRINTART("printArt"),
        JEALOUS("jealous"),
        HISTOGRAMSTRETCH("histogramStretch"),
        OILIFY("oilify"),
        CIRCLEBLUR("circleBlur"),
        BOXBLUR("boxBlur"),
        CIRCLEBLURGRADUALLY("circleBlurGradually"),
        BOXBLURGRADUALLY("boxBlurGradually"),
        TONECURVES2STRAIGHT("toneCurves2Straight"),
        TONECURVES2UPPER("toneCurves2Upper"),
        TONECURVES2LOWER("toneCurves2Lower");

        /**
         * The JSON key for this constant, set once by the constructor.
         */
        private String mEffectType;

        /**
         * Overridden so that, for example, TONECURVES.toString() gives the JSON key "toneCurves"
         * rather than "TONECURVES".
         */
        @Override
        public String toString() {
            return mEffectType;
        }

        EffectType(String effectType) {
            mEffectType = effectType;
        }
    }
}

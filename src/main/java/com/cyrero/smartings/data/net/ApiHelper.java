/*
 * Helpers shared by the network layer: filling numbered placeholders in relative API paths,
 * copying like-named properties between an entity and a UI object through their getters and
 * setters, and building the signed token header fragment from a device uid. copyMatchingFields
 * pairs fields by name with reflection and derives accessor names from them. It uses mergeFields
 * to join field arrays and findMethod, which climbs the class chain, to resolve each accessor. All
 * methods are static and keep no state.
 */
package com.cyrero.smartings.data.net;

import android.util.Log;

import com.cyrero.smartings.util.TextUtil;
import com.tcl.token.ndk.JniTokenUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ApiHelper {
    /**
     * Replaces every occurrence of each "{$n}" (counting from 1) with params[n-1], then drops one
     * trailing "/". A null param becomes "" and is written back into the caller's array. Example:
     * ("activity/{$1}/", "d1") gives "activity/d1", and ("account/{$1}", a null String) gives
     * "account/" and then "account". A null params array returns urlRaw untouched, with no slash
     * stripping.
     */
    public static String formatUrl(String urlRaw, String... params){
        if (params == null) return urlRaw;
        if (urlRaw == null) return "";
        //Replace {${number}}
        int index = 0;
        String resultUrl = urlRaw;
        while(index < params.length){
            String flag = "{$" + (index + 1) + "}";
            if (params[index] == null)params[index] = "";
            if (resultUrl.contains(flag)){
                resultUrl = resultUrl.replace(flag, params[index]);
            }
            index ++;
        }
        //Remove end "/"
        return resultUrl.endsWith("/")? resultUrl.substring(0, resultUrl.length() - 1) : resultUrl;
    }

    /**
     * 适合copy Properties 属性值(名称,类型必须一致)。 目前只适合两个对象进行数据交换。<Br>
     * 涉及boolean是特殊情况。
     */
    public static void copyMatchingFields(Object pojoFrom, Object pojoTo){
        if(pojoFrom == null){
            return ;
        }
        if (pojoTo == null){
            return ;
        }
        // Only the object's own class and its direct superclass are scanned, so fields of deeper
        // ancestors are never copied. Each target field name is paired with the first source field
        // of that name, and subclass fields come first, so a subclass field shadows a same-named
        // superclass field.
        List<Field> fieldList = new ArrayList<Field>();
        try {
            Class<?> fromClass = pojoFrom.getClass();
            Class<?> fromSuperClass = fromClass.getSuperclass();
            Class<?> toClass = pojoTo.getClass();
            Class<?> toSuperClass = toClass.getSuperclass();
            Field[] fields = fromClass.getDeclaredFields();
            fields = mergeFields(fields, fromSuperClass.getDeclaredFields());
            Field[] toFields = toClass.getDeclaredFields();
            toFields = mergeFields(toFields, toSuperClass.getDeclaredFields());
            for (int i = 0; i < toFields.length; i++) {
                Field to = toFields[i];
                for (int j = 0; j < fields.length; j++) {
                    Field from = fields[j];
                    if (from.getName().equals(to.getName())) {
                        fieldList.add(from);
                        break;
                    }
                }
            }
            if (fieldList != null && fieldList.size() > 0) {
                for (int i = 0; i < fieldList.size(); ++i) {
                    Field field = fieldList.get(i);
                    String name = field.getName();
                    String name_get = "";
                    String name_set = "";
                    String name_ = name.substring(0, 1).toUpperCase();
                    name_get = "get" + name_ + name.substring(1);
                    name_set = "set" + name_ + name.substring(1);
                    //bool情况特殊，getter 都是isXXXX
                    if ("boolean".equals(field.getGenericType().toString())) {
                        if (name != null && "is".equals(name.substring(0, 2))) {
                            name_get = name_.toLowerCase() +name.substring(1);
                            name_set = "set" + name.substring(2);
                        }else{
                            name_get = "is" + name_ + name.substring(1);
                            name_set = "set" + name_ + name.substring(1);
                        }
                    }
                    if (name_get.contains("$") || name_set.contains("$")) {
                        //does't support
                    } else {
                        Method methodget = findMethod(pojoFrom, name_get);
                        // The setter must take exactly the source field's type, so a target whose
                        // setter takes another type is not copied.
                        Method methodset = findMethod(pojoTo, name_set, field.getType());
                        if(methodget != null && methodset != null){
                            Object obj = null;
                            obj = methodget.invoke(pojoFrom);
                            // A null getter result is not written, so the target keeps its current
                            // value for that property.
                            if(obj != null){
                                methodset.invoke(pojoTo, obj);
                            }
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            // Any of these failures ends the copy at that point, including a non-public accessor
            // that cannot be invoked from here; properties already set stay set.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
    /**
     * Puts fields1 before fields2, which sets the lookup priority used when pairing names above.
     */
    private static Field[] mergeFields(Field[] fields1, Field[] fields2){
        Field[] mergeFields = new Field[fields1.length + fields2.length];
        System.arraycopy(fields1, 0, mergeFields, 0, fields1.length);
        System.arraycopy(fields2, 0, mergeFields, fields1.length, fields2.length);
        return mergeFields;
    }
    // Searches the class and its superclasses (up to Object) for a declared method
    private static Method findMethod(Object object, String methodName, Class<?>... oc){
        Class<?> clazz = object.getClass();
        Method mr = null;
        // Parameter types must match exactly. A missing method makes getDeclaredMethod throw,
        // which is swallowed before moving to the superclass. The result is null when nothing is
        // found, and methods declared on Object itself are never examined.
        while(clazz != Object.class){
            try {
                mr = clazz.getDeclaredMethod(methodName,oc);
                if(mr != null)
                    break;
            } catch (Exception e) {

            }
            clazz = clazz.getSuperclass();
        }
        return mr;
    }
    /**
     * Returns "" for a blank uid or any failure. Otherwise JniTokenUtils fills an EncryptInfo from
     * the uid's UTF-8 bytes, and its random, timestamp and encryptkey values are joined, each
     * after its ApiClient prefix, into one string that begins with ";" and separates the three
     * parts with ";".
     */
    public static String buildAuthHeaders(String uid) {
        //Device uuid, can't be empty
        Log.d(ApiHelper.class.getSimpleName(), "api uid =" + uid);
        if (TextUtil.isBlank(uid)) return "";
        String heads = "";
        try {
            JniTokenUtils.EncryptInfo resultData= JniTokenUtils.newEncryptInfo();
            JniTokenUtils.getEncryptInfo(uid.getBytes("UTF-8"), resultData);
            heads= ";" + ApiClient.signPrefix + resultData.random + ";"
                    + ApiClient.timestampPrefix + resultData.timestamp + ";"
                    + ApiClient.newTokenPrefix + resultData.encryptkey;
        } catch (Exception e) {
            e.printStackTrace();
            heads = "";
        }


        return heads;
    }
}

/*
 * Renders a template text-input node as an editable text view. Attribute parsers registered under
 * the style key write the placeholder, keyboard, return key, length, selection, focus and event
 * settings into this node's fields, and getView later applies those fields to a new or recycled
 * MistTextFieldView, so parsing must come before getView for a setting to show. Event attributes
 * go into a map keyed by event name. When that map has any entry, getView attaches editor-action,
 * focus-change and text-change listeners, and each one builds and invokes a NodeEvent from the
 * bound entry it looks up. Any touch on the view requests focus.
 */
package com.tuya.android.mist.flex.node.textfield;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tuya.android.mist.flex.MistContext;
import com.tuya.android.mist.flex.event.NodeEvent;
import com.tuya.android.mist.flex.event.TemplateEventObject;
import com.tuya.android.mist.flex.node.AttributeParser;
import com.tuya.android.mist.flex.node.DisplayFlexNode;
import com.tuya.android.mist.flex.node.NodeEventParser;
import com.tuya.android.mist.flex.node.text.DisplayTextNode;
import com.tuya.android.mist.util.FlexParseUtil;
import com.tuya.android.mist.util.KbdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * <input>:文本输入框，接受输入事件
 *
 * placeholder
 * placeholder-color
 * editable
 * secure-text-entry
 * keyboard-type
 * return-key-type
 * max-length
 * auto-focus
 * selection
 *
 * 事件: on-change, on-focus, on-blur, on-submit
 * 不支持: keyboard-appearance
 */
public class DisplayTextFieldNode extends DisplayTextNode implements DisplayFlexNode.IMeasure, View.OnTouchListener {

    private String placeHolder;
    /**
     * Opaque ARGB hint color, used until a placeholder-color string is parsed.
     */
    private Integer placeHolderColor = 0xffcccccc;
    /**
     * Null leaves focus as the view has it; getView acts only on the exact strings "true" and
     * "false".
     */
    private String autoFocus;
    private boolean editable = true;
    private boolean secureInput = false;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private int returnKeyType = EditorInfo.IME_ACTION_DONE;
    /**
     * -1 means no limit, because getView adds a length filter only for values above 0.
     */
    private int maxLength = -1;
    /**
     * -1 means unset, and the cursor then goes after the text; any other value is clamped to the
     * text length in getView.
     */
    private int selectionIndex = -1;


    /**
     * Registering under "style" routes the keys of the style attribute to
     * TextFieldNodeStyleParser, which fills the fields above.
     */
    public DisplayTextFieldNode(MistContext mistContext) {
        super(mistContext);
        appendExtensionAttributeParser("style", new TextFieldNodeStyleParser());
    }

    private static final String ON_CHANGE = "on-change";
    private static final String ON_FOCUS = "on-focus";
    private static final String ON_BLUR = "on-blur";
    private static final String ON_SUBMIT = "on-submit";
    private static final String ON_END = "on-end";
    /**
     * Holds event bindings keyed by event name. getView attaches its listeners only when this has
     * at least one entry, and each listener checks for its own key again when it fires, so an
     * unbound event name does nothing.
     */
    private Map<String, TemplateEventObject> textEventObjects = new HashMap<>();


    // 代表当前View
    @Override
    protected View createView(Context context) {
        KbdLog.d("display node >> create one textField");
        return new MistTextFieldView(context);
    }

    @Override
    public String getKey() {
        return MistTextFieldView.class.getSimpleName();
    }

    @Override
    public Object key() {
        return MistTextFieldView.class;
    }

    @Override
    public View getView(Context context, ViewGroup parent, View convertView) {
        if (convertView instanceof MistTextFieldView) {
            // A recycled view drops the listeners and length limit of the node bound before, ahead
            // of taking this node's text.
            MistTextFieldView recycled = (MistTextFieldView) convertView;
            // The listeners below are attached only when this node has events, so without this
            // reset a reused view would keep firing the events of the node bound to it before.
            recycled.setOnEditorActionListener(null);
            recycled.setOnFocusChangeListener(null);
            recycled.removeTextChangedListener(recycled.textWatcher);
            // An empty filter array removes the old length limit; a new one is set further down
            // only when this node has a positive max-length.
            recycled.setFilters(new InputFilter[0]);
        }
        // The settings below run after the super call, so they override anything it put on the
        // same view properties.
        final MistTextFieldView textFieldView = (MistTextFieldView) super.getView(context, parent, convertView);
        // 提示文字及颜色
        textFieldView.setHint(placeHolder);
        // The input type is set twice below: first from keyboard-type, then, with
        // secure-text-entry on, the password variation is ORed into the value just read back from
        // the view.
        textFieldView.setHintTextColor(placeHolderColor);
        // 是否可编辑
        textFieldView.setEnabled(editable);
        // 设置键盘输入样式
        textFieldView.setImeOptions(returnKeyType);
        // 设置软键盘样式
        textFieldView.setInputType(inputType);
        // 密码输入
        textFieldView.setInputType(secureInput ? (textFieldView.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD) : textFieldView.getInputType());
        // 输入最大长度
        if(maxLength > 0){
            // With a max-length of -1 or 0 no filter is set, and a recycled view keeps the empty
            // list from the reset above. Example: max-length 5 stops the text at 5 characters.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            textFieldView.setFilters(filterArray);
        }
        // 设置背景
        if(backgroundDrawable == null &&
                (backgroundColor == null || backgroundColor.intValue() == 0)){
            // When there is neither a background drawable nor a non-zero background color, the
            // view's own background is removed; a color of 0 counts the same as no color.
            textFieldView.setBackground(null);
        }
        // 输入事件监听
        if(textEventObjects.size() > 0){
            // on-submit
            textFieldView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent kEvent) {
                    // The done, go, send and search actions are consumed here, even with no
                    // on-submit bound. Next and any other action return false, leave handling to
                    // the platform and never fire on-submit.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                            || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH){
                        // When on-submit is bound, its expression context and event object feed
                        // the event, with this node and the editor view as its source.
                        if(textEventObjects.containsKey(ON_SUBMIT)){
                            MistContext context = getMistContext();
                            NodeEvent.builder(context)
                                    .setExpressionContext(textEventObjects.get(ON_SUBMIT).expressionContext)
                                    .setEventObject(textEventObjects.get(ON_SUBMIT).eventObject)
                                    .setNode(DisplayTextFieldNode.this)
                                    .setView(v)
                                    .create(ON_SUBMIT)
                                    .invoke(this);// 发送事件
                        }
                        return true;
                    }
                    return false;
                }
            });
            // on-focus/on-blur
            textFieldView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus fires on-focus and losing it fires on-blur, each only when
                    // bound. With only on-blur bound, gaining focus does nothing.
                    if(textEventObjects.containsKey(ON_FOCUS) && hasFocus){
                        MistContext context = getMistContext();
                        NodeEvent.builder(context)
                                .setExpressionContext(textEventObjects.get(ON_FOCUS).expressionContext)
                                .setEventObject(textEventObjects.get(ON_FOCUS).eventObject)
                                .setNode(DisplayTextFieldNode.this)
                                .setView(v)
                                .create(ON_FOCUS)
                                .invoke(this);// 发送事件
                    }else if(textEventObjects.containsKey(ON_BLUR) && !hasFocus){
                        MistContext context = getMistContext();
                        NodeEvent.builder(context)
                                .setExpressionContext(textEventObjects.get(ON_BLUR).expressionContext)
                                .setEventObject(textEventObjects.get(ON_BLUR).eventObject)
                                .setNode(DisplayTextFieldNode.this)
                                .setView(v)
                                .create(ON_BLUR)
                                .invoke(this);// 发送事件
                    }
                }
            });
            // on-change
            textFieldView.addTextChangedListener(textFieldView.textWatcher = new TextWatcher() {
                // The watcher is stored in the view's textWatcher field so the next reuse of this
                // view can remove it. It is added after the super call, so any text that call sets
                // does not reach it.
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Fires on-change once for each change to the text while this watcher is
                    // attached, whether the change comes from typing or from code.
                    if(textEventObjects.containsKey(ON_CHANGE)){
                        MistContext context = getMistContext();
                        NodeEvent.builder(context)
                                .setExpressionContext(textEventObjects.get(ON_CHANGE).expressionContext)
                                .setEventObject(textEventObjects.get(ON_CHANGE).eventObject)
                                .setNode(DisplayTextFieldNode.this)
                                .setView(textFieldView)
                                .create(ON_CHANGE)
                                .invoke(this);// 发送事件
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // 光标位置
        if(selectionIndex != -1){
            // A selectionIndex past the end of the text puts the cursor at the end.
            textFieldView.setSelection(Math.min(selectionIndex, textFieldView.length()));
        }else if(text != null && text.length > 0 && text[0].length() > 0){
            // With no selection attribute, the cursor goes after the first text entry: the text
            // "abc" gives position 3. An empty or missing text leaves the cursor where the view
            // put it.
            textFieldView.setSelection(text[0].length());
        }

        // 自动获取焦点
        if(autoFocus != null){
            // "true" asks for focus moving downward and "false" drops focus; any other string
            // leaves focus unchanged.
            if(autoFocus.equals("true")){
                textFieldView.requestFocus(View.FOCUS_DOWN,null);
             }else if(autoFocus.equals("false")){
                textFieldView.clearFocus();
            }
        }
        // 输入框聚焦
        textFieldView.setOnTouchListener(this);
        return textFieldView;
    }

    /**
     * Requests focus on every touch event, not only on the first press, and returns false so the
     * view still handles the touch itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The cast holds because getView registers this listener only on MistTextFieldView
        // instances.
        MistTextFieldView textFieldView = (MistTextFieldView) v;
        textFieldView.requestFocus(View.FOCUS_DOWN,null);
        return false;
    }


    // 所有属性解析及赋值
    public static class TextFieldNodeStyleParser extends TextNodeStyleParser{

        /**
         * Maps each attribute key to its parser. The five event keys share the
         * TextFieldEventParser type, which stores a binding under the key it is called with.
         */
        public TextFieldNodeStyleParser() {
            appendExtensionAttributeParser("placeholder", new TextPlaceHolderParser());
            appendExtensionAttributeParser("placeholder-color", new TextPlaceHolderColorParser());
            appendExtensionAttributeParser("editable", new TextEditableParser());
            appendExtensionAttributeParser("secure-text-entry", new TextSecureEntryParser());
            appendExtensionAttributeParser("keyboard-type", new TextKeyboardTypeParser());
            appendExtensionAttributeParser("return-key-type", new TextReturnKeyTypeParser());
            appendExtensionAttributeParser("max-length", new TextMaxLengthParser());
            appendExtensionAttributeParser("keyboard-appearance", new TextKeyboardAppearanceParser());
            appendExtensionAttributeParser("clear-button-mode", new TextClearButtonParser());
            appendExtensionAttributeParser("auto-focus", new TextAutoFocusParse());
            appendExtensionAttributeParser("blur-on-submit", new TextClearButtonParser());
            appendExtensionAttributeParser("selection", new TextSelectionParser());
            appendExtensionAttributeParser("on-change", new TextFieldEventParser());
            appendExtensionAttributeParser("on-focus", new TextFieldEventParser());
            appendExtensionAttributeParser("on-blur", new TextFieldEventParser());
            appendExtensionAttributeParser("on-submit", new TextFieldEventParser());
            appendExtensionAttributeParser("on-end", new TextFieldEventParser());
        }
    }

    public static class TextPlaceHolderParser implements AttributeParser<DisplayTextFieldNode>{
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            // A non-string value is first turned into its string form, and the resolved string
            // becomes the hint.
            node.placeHolder = new TextAttributeParser().getRawString(String.valueOf(attrValue), node.getMistContext().context);
        }
    }

    public static class TextPlaceHolderColorParser implements AttributeParser<DisplayTextFieldNode>{
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            // Only string values are parsed as colors; any other value is logged as JSON and the
            // earlier or default color stays.
            if(attrValue instanceof String){
                node.placeHolderColor = FlexParseUtil.getHtmlColor(node.getMistContext().context, (String)attrValue);
            }else{
                KbdLog.d("attr:" + attrKey + " value:" + JSON.toJSONString(attrValue));
            }
        }
    }

    public static class TextEditableParser implements AttributeParser<DisplayTextFieldNode>{
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            // Boolean.parseBoolean gives true only for "true" in any letter case. A null value
            // becomes "null", and any other value makes the field disabled.
            node.editable = Boolean.parseBoolean(String.valueOf(attrValue));
        }
    }

    public static class TextSecureEntryParser implements AttributeParser<DisplayTextFieldNode>{
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            // Any value but "true", in any case, turns secure entry off.
            node.secureInput = Boolean.parseBoolean(String.valueOf(attrValue));
        }
    }

    public static class TextKeyboardTypeParser implements AttributeParser<DisplayTextFieldNode>{
        /**
         * Order matters: the switch below picks each input type by position in this array, not by
         * name. Example: index 8, "decimal", gives the number class with the decimal flag.
         */
        static final String[] InputTypes = {"default", "ascii-capable", "number-punctuation", "url",
                "number", "phone", "name-phone", "email", "decimal", "twitter", "web"
        };
        /**
         * Built once in a static anonymous HashMap subclass. "default" and "ascii-capable" both
         * give plain text, and "twitter" and "web" both give the web edit text variation.
         */
        static final HashMap<String, Integer> sInputTypeMap = new HashMap<String, Integer>(){{
            for(int k = 0; k < InputTypes.length; k++){
                switch(k){
                    case 0:
                        put(InputTypes[k], InputType.TYPE_CLASS_TEXT);break;
                    case 1:
                        put(InputTypes[k], InputType.TYPE_CLASS_TEXT);break;
                    case 2:
                        put(InputTypes[k], InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);break;
                    case 3:
                        put(InputTypes[k], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);break;
                    case 4:
                        put(InputTypes[k], InputType.TYPE_CLASS_NUMBER);break;
                    case 5:
                        put(InputTypes[k], InputType.TYPE_CLASS_PHONE);break;
                    case 6:
                        put(InputTypes[k], InputType.TYPE_CLASS_PHONE);break;
                    case 7:
                        put(InputTypes[k], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);break;
                    case 8:
                        put(InputTypes[k], InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);break;
                    case 9:
                        put(InputTypes[k], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);break;
                    case 10:
                        put(InputTypes[k], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);break;
                    default:
                        put(InputTypes[k], InputType.TYPE_CLASS_TEXT);
                }
            }
        }};

        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            // Looks up the raw value, so a name missing from the table, or a non-string value,
            // gives plain text input. Example: "phone" gives TYPE_CLASS_PHONE and "foo" gives
            // TYPE_CLASS_TEXT.
            node.inputType = sInputTypeMap.containsKey(attrValue) ? sInputTypeMap.get(attrValue) : InputType.TYPE_CLASS_TEXT;
        }
    }

    public static class TextReturnKeyTypeParser implements AttributeParser<DisplayTextFieldNode>{
        /**
         * Several names share an action: "google" and "yahoo" give search, "join" gives done,
         * "route" gives go, and "emergency-call" gives unspecified. The editor listener consumes
         * only done, go, send and search, so "next" and "emergency-call" never fire on-submit.
         */
        static final String[] ReturnKeyTypes = {"default", "go", "google", "join",
                "next", "route", "search", "send", "yahoo", "done", "emergency-call"
        };
        /**
         * Filled by array index like the keyboard map, so the order of ReturnKeyTypes and the cases
         * must stay in step.
         */
        static final HashMap<String, Integer> sReturnKeyTypeMap = new HashMap<String, Integer>(){{
            for(int k = 0; k < ReturnKeyTypes.length; k++){
                switch(k){
                    case 0:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_DONE);break;
                    case 1:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_GO);break;
                    case 2:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_SEARCH);break;
                    case 3:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_DONE);break;
                    case 4:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_NEXT);break;
                    case 5:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_GO);break;
                    case 6:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_SEARCH);break;
                    case 7:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_SEND);break;
                    case 8:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_SEARCH);break;
                    case 9:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_DONE);break;
                    case 10:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_UNSPECIFIED);break;
                    default:
                        put(ReturnKeyTypes[k], EditorInfo.IME_ACTION_DONE);
                }
            }
        }};

        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            // An unknown name, or a non-string value, falls back to the done action, the same as
            // the field's default.
            node.returnKeyType = sReturnKeyTypeMap.containsKey(attrValue) ? sReturnKeyTypeMap.get(attrValue) : EditorInfo.IME_ACTION_DONE;
        }
    }

    /**
     * Left empty, so a keyboard-appearance value is accepted and has no effect.
     */
    public static class TextKeyboardAppearanceParser implements AttributeParser<DisplayTextFieldNode>{
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
        }
    }

    public static class TextMaxLengthParser implements AttributeParser<DisplayTextFieldNode>{
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            // A null value gives -1, meaning no limit. A value whose string form is not an
            // integer, such as "5.0" from a double, makes Integer.parseInt throw
            // NumberFormatException.
            node.maxLength = Integer.parseInt(attrValue != null ? String.valueOf(attrValue) : "-1");
        }
    }

    public static class TextSelectionParser implements AttributeParser<DisplayTextFieldNode>{
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            // A null value gives 0, the start of the text, not the unset marker -1. Non-integer
            // text makes Integer.parseInt throw NumberFormatException.
            node.selectionIndex = Integer.parseInt(attrValue != null ? String.valueOf(attrValue) : "0");
        }
    }

    public static class TextAutoFocusParse implements AttributeParser<DisplayTextFieldNode>{
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            // A null value counts as "false", which clears focus in getView. Any other value is
            // kept as its string and later compared with "true" and "false".
            node.autoFocus = attrValue != null ? String.valueOf(attrValue) : "false";
        }
    }

    public static class TextClearButtonParser implements AttributeParser<DisplayTextFieldNode>{
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            node.autoFocus = "false";
        }
    }

    public static class TextFieldEventParser implements NodeEventParser<DisplayTextFieldNode>{
        @Override
        public void parse(String attrKey, Object attrValue, DisplayTextFieldNode node) {
            // Only attribute keys ending in "-once" create a one-shot event object. It is stored
            // under the key without "-once", and a key that is parsed again replaces the earlier
            // event object.
            final boolean once = attrKey.endsWith("-once");
            // Example: a key of "on-submit-once" is stored as "on-submit" with once set, since 5
            // is the length of "-once".
            node.textEventObjects.put(once ? attrKey.substring(0, attrKey.length() - 5) : attrKey, new TemplateEventObject(node.getMistContext(), attrValue, once));
        }
    }
}

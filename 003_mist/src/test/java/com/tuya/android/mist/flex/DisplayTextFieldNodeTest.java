/*
 * Tests DisplayTextFieldNode and the MistTextFieldView it produces. The field helper parses the
 * JSON attributes into a node whose MistContext has a FormEnv and the variable name=Ann, then asks
 * the node for a view, reusing a recycled one if given. FormEnv names FormController as the item
 * controller, and its methods record each event into the static events list. setUp clears that
 * list, so each test sees only its own events.
 */
package com.tuya.android.mist.flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.alibaba.fastjson.JSON;
import com.tuya.android.mist.MistTestHost;
import com.tuya.android.mist.api.Env;
import com.tuya.android.mist.api.TemplateModel;
import com.tuya.android.mist.core.TemplateModelImpl;
import com.tuya.android.mist.core.expression.ExpressionContext;
import com.tuya.android.mist.flex.event.NodeEvent;
import com.tuya.android.mist.flex.node.textfield.DisplayTextFieldNode;
import com.tuya.android.mist.flex.node.textfield.MistTextFieldView;
import com.tuya.android.mist.flex.template.TemplateObject;
import com.tuya.android.mist.flex.template.TemplateParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayTextFieldNodeTest {
    /**
     * Static so that controller instances created inside the node write to the same list that the
     * test reads.
     */
    static final List<String> events = new ArrayList<>();

    /**
     * Its method names are the ones that on-change, on-change-once and on-submit refer to. Each
     * entry is the event type, plus the field text for changes.
     */
    public static class FormController extends ItemController {
        public void onNameChanged(NodeEvent event) {
            events.add(event.type + ":" + ((MistTextFieldView) event.view).getText());
        }

        public void onSubmit(NodeEvent event) {
            events.add(event.type);
        }
    }

    static class FormEnv extends Env {
        @Override
        public Class<? extends ItemController> getItemControllerClass() {
            return FormController.class;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Created only for its setup of the host, so the reference is not kept.
        new MistTestHost(app);
        events.clear();
    }

    private MistTextFieldView field(String attributes) {
        return field(attributes, null);
    }

    private MistTextFieldView field(String attributes, View recycled) {
        ExpressionContext data = new ExpressionContext();
        data.pushVariableWithKey("name", "Ann");
        DisplayTextFieldNode node = new DisplayTextFieldNode(new MistContext(app, new FormEnv(), data));
        node.parse((TemplateObject) new TemplateParser().parseTemplateElement(JSON.parseObject(attributes)));
        // A non-null recycled view is reconfigured and returned in place of a new one.
        return (MistTextFieldView) node.getView(app, null, recycled);
    }

    @Test
    public void aLayoutTemplateBecomesACrossPlatformModel() {
        TemplateModel model = new TemplateModel("form", "{}", null);
        // A template whose layout has a type is loaded as the cross-platform implementation, with
        // its layout parsed into a TemplateObject.
        TemplateModelImpl.createTemplateModelImpl(new Env(), model,
                MistTestHost.template("form", "{\"layout\":{\"type\":\"input\",\"text\":\"${name}\"}}"),
                Collections.<String, String>emptyMap());

        assertTrue(model.isLoaded());
        assertTrue(model.isCrossplatform());
        TemplateObject layout = ((MistTemplateModelImpl) model.getImplement()).getTemplateObject();
        assertEquals("input", layout.get("type"));
        assertTrue(layout.containsExpressions());
    }

    @Test
    public void theTextFieldTakesItsStyle() {
        // An unparseable placeholder-color leaves the hint black. A selection of 9 is clamped to
        // the text length of 3.
        MistTextFieldView view = field("{\"text\":\"${name}\",\"style\":{\"placeholder\":\"Your name\",\"max-length\":8,"
                + "\"keyboard-type\":\"number\",\"secure-text-entry\":\"true\",\"placeholder-color\":\"#ggg\",\"selection\":9,"
                + "\"background-color\":{\"normal\":\"#ffffff\",\"active\":\"#cccccc\"}}}");

        assertEquals("Ann", view.getText().toString());
        assertEquals("Your name", view.getHint().toString());
        assertEquals(Color.BLACK, view.getCurrentHintTextColor());
        assertEquals(3, view.getSelectionEnd());
        assertEquals(8, ((InputFilter.LengthFilter) view.getFilters()[0]).getMax());
        // Number keyboard plus secure entry gives the number class with the password variation.
        // Email gives the text class with the email variation.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD, view.getInputType());
        // The normal and active background colours become a two-state StateListDrawable.
        assertEquals(2, ((StateListDrawable) view.getBackground()).getStateCount());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
                field("{\"style\":{\"keyboard-type\":\"email\"}}").getInputType());
    }

    @Test
    public void eventsReachTheItemController() {
        MistTextFieldView view = field("{\"style\":{\"on-change\":\"onNameChanged\",\"on-submit\":\"onSubmit\",\"return-key-type\":\"send\"}}");
        MistTextFieldView once = field("{\"style\":{\"on-change-once\":\"onNameChanged\"}}");

        view.setText("Bo");
        // With return-key-type send, IME_ACTION_NEXT triggers nothing and only SEND raises
        // on-submit.
        view.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        view.onEditorAction(EditorInfo.IME_ACTION_SEND);
        once.setText("Cy");
        // on-change-once reports Cy only. The later change to Di is not reported.
        once.setText("Di");

        assertEquals("[on-change:Bo, on-submit, on-change:Cy]", events.toString());
    }

    @Test
    public void aRecycledFieldKeepsOnlyWhatItsLastNodeSets() {
        String limited = "{\"style\":{\"on-change\":\"onNameChanged\",\"max-length\":2}}";
        // The inner field is recycled into a second node with the same style. "Bo" is still
        // reported only once, so listeners do not pile up on reuse.
        MistTextFieldView view = field(limited, field(limited, null));
        view.setText("Bo");
        // Rebinding with a node that sets neither on-change nor max-length removes both. "Cyrus"
        // then keeps all five characters and raises no event.
        field("{\"text\":\"Cyril\"}", view);
        view.setText("Cyrus");

        assertEquals("[on-change:Bo]", events.toString());
        assertEquals("Cyrus", view.getText().toString());
    }
}

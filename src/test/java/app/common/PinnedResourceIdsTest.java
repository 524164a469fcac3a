package app.common;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import app.picker.PickerMenuResIds;
import app.picker.PickerStringResIds;
import app.picker.PickerViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The holders in app.common and app.picker keep resource ids as numbers: each must be the id the
 * resource table gives its name, or lookups find the wrong view, colour or menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourceIdsTest {

    @Test
    public void everyHeldNumberIsTheIdOfItsName() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Class<?>[] holders = {ColorResources.class, DrawableResources.class, MenuResIds.class, ViewIds.class,
                PickerMenuResIds.class, PickerStringResIds.class, PickerViewIds.class};
        int checked = 0;
        for (Class<?> holder : holders) {
            for (Field field : holder.getFields()) {
                int id = field.getInt(null);
                assertEquals(holder.getSimpleName() + "." + field.getName(), field.getName(), res.getResourceEntryName(id));
                checked++;
            }
        }
        assertEquals(2131296264, com.brirotro.skipsschool.R.id.action_bar);
        assertEquals(2131099838, com.brirotro.skipsschool.R.color.colorPrimary);
        assertEquals(true, checked > 400);
    }
}

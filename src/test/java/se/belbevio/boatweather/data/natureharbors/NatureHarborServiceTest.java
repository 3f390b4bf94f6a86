/*
 * Checks the nature-harbor data the app loads with the application context: the list's size, one
 * entry's name, type and position, lookup by UUID, and a harbor built from a name and coordinates.
 * It also checks how harbor types are matched from display names. The expected count and index 7
 * tie the test to the order and content of the loaded data, so editing that data means updating
 * these numbers.
 */
package se.belbevio.boatweather.data.natureharbors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NatureHarborServiceTest {

    @Test
    public void harborsComeFromTheAssetAndAreFoundByUuid() {
        final Context context = RuntimeEnvironment.getApplication();
        List<NatureHarbor> harbors = NatureHarborPositionService.getNatureHarbors(context);
        assertEquals(22, harbors.size());
        NatureHarbor sandhamn = harbors.get(7);
        assertEquals("Sandhamn", sandhamn.getName());
        assertEquals(HarborType.GASTHAMN, sandhamn.getType());
        // The expected position is built from float literals, so it only matches a position stored
        // at float precision; double literals 59.288 and 18.913 would differ in the low digits.
        assertEquals(new LatLng(59.288f, 18.913f), sandhamn.getPosition());
        // assertSame requires the lookup to return the very instance from the list, not an equal
        // copy.
        assertSame(sandhamn, NatureHarborPositionService.findHarborForUUID(sandhamn.getUUID(), context));
        assertThrows(NoSuchElementException.class,
                () -> NatureHarborPositionService.findHarborForUUID(UUID.randomUUID().toString(), context));

        NatureHarbor custom = NatureHarborPositionService.customNatureHarbor("Ankarvik", 58.5, 11.25);
        assertEquals(new LatLng(58.5, 11.25), custom.getPosition());
        assertTrue(custom.isNatureHarbor());
    }

    @Test
    public void harborTypesMatchTheirDisplayNamesInAnyCase() {
        // The escape spells the display name in lower case, so the match has to ignore case; the
        // next line checks full upper case.
        assertEquals(HarborType.GASTHAMN, HarborType.create("g\u00e4sthamn"));
        assertEquals(HarborType.BADPLATS, HarborType.create("BADPLATS"));
        // An unknown name throws NoSuchFieldError, which is an Error, so a caller catching only
        // Exception would not catch it.
        assertThrows(NoSuchFieldError.class, () -> HarborType.create("Marina"));
    }
}

/*
 * Checks MapIDUtil.getMapNumber against sheets worked out by hand at 1:1,000,000, 1:500,000,
 * 1:100,000, 1:5,000 and 1:500. The last test runs a list of strings that must each come back
 * invalid with no geometry.
 */
package com.garralin.adf.dms.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.garralin.adf.dms.common.dto.MapNumber;

import org.junit.jupiter.api.Test;

/** Map sheet numbers: extents, scales and projection zones, and the numbers that are not sheets. */
class MapIDUtilTest {

    @Test
    void millionSheetSpansSixByFourDegrees() {
        MapNumber sheet = MapIDUtil.getMapNumber("J50");
        assertThat(sheet.isValid()).isTrue();
        assertThat(sheet.getScale()).isEqualTo(1000000);
        assertThat(new double[]{sheet.getxMin(), sheet.getxMax(), sheet.getyMin(), sheet.getyMax()})
                .containsExactly(114, 120, 36, 40);
        assertThat(sheet.getZoneWidth()).isEqualTo(6);
        // The centre longitude is 117, so the 6° zone is floor(117/6)+1 = 20 with meridian 20*6-3
        // = 117.
        assertThat(sheet.getZoneNumber()).isEqualTo(20);
        assertThat(sheet.getCentroidLongitude()).isEqualTo(117);
        // Doubles print with ".0", and the ring closes on its first point.
        assertThat(sheet.getGeometry()).isEqualTo("POLYGON((114.0 36.0,120.0 36.0,120.0 40.0,114.0 40.0,114.0 36.0))");
    }

    @Test
    void largerScalesCountRowsFromTheNorthAndColumnsFromTheWest() {
        // B splits the sheet 2×2 into 3°×2° cells. Row 2 is the southern half (36°-38°) and column
        // 1 the western (114°-117°).
        MapNumber half = MapIDUtil.getMapNumber("J50B002001");
        assertThat(half.getScale()).isEqualTo(500000);
        assertThat(new double[]{half.getxMin(), half.getxMax(), half.getyMin(), half.getyMax()})
                .containsExactly(114, 117, 36, 38);

        // Lower case and a trailing space still parse, and mapNo keeps the text as given.
        MapNumber tenth = MapIDUtil.getMapNumber("j50d010010 ");
        assertThat(tenth.isValid()).isTrue();
        assertThat(tenth.getMapNo()).isEqualTo("j50d010010 ");
        assertThat(tenth.getScale()).isEqualTo(100000);
        // Sixths and thirds of a degree are not exact in binary, hence the tolerance. Column 10
        // starts at 114 + 9*0.5.
        assertThat(tenth.getxMin()).isCloseTo(118.5, within(1e-9));
        assertThat(tenth.getxMax()).isCloseTo(119.0, within(1e-9));
        assertThat(tenth.getyMax()).isCloseTo(37.0, within(1e-9));
        // Row 10 ends at 40 - 9/3 = 37, and the sheet is 1/3° tall.
        assertThat(tenth.getyMin()).isCloseTo(36 + 2 / 3.0, within(1e-9));
        assertThat(tenth.getZoneWidth()).isEqualTo(6);
    }

    @Test
    void tenThousandAndLargerUseThreeDegreeZonesAndLongerNumbers() {
        // Column 192 of 192 is the easternmost, ending at 120°. Its centre of about 119.98 rounds
        // to 3° zone 40, meridian 120.
        MapNumber fiveThousand = MapIDUtil.getMapNumber("J50H001192");
        assertThat(fiveThousand.getScale()).isEqualTo(5000);
        assertThat(fiveThousand.getxMax()).isCloseTo(120, within(1e-9));
        assertThat(fiveThousand.getZoneWidth()).isEqualTo(3);
        assertThat(fiveThousand.getZoneNumber()).isEqualTo(40);
        assertThat(fiveThousand.getCentroidLongitude()).isEqualTo(120);

        // Row and column 2304 of 2304 put this 1:500 sheet in the southeast corner, touching 36°N
        // and 120°E.
        MapNumber fiveHundred = MapIDUtil.getMapNumber("J50K23042304");
        assertThat(fiveHundred.isValid()).isTrue();
        assertThat(fiveHundred.getScale()).isEqualTo(500);
        assertThat(fiveHundred.getyMin()).isCloseTo(36, within(1e-9));
        assertThat(fiveHundred.getxMax()).isCloseTo(120, within(1e-9));
    }

    @Test
    void numbersThatAreNoSheetAreInvalid() {
        // In order: null, empty, too short, letter past V, column 61, column 00, row 3 of 2,
        // unknown code X, a 2-digit row making length 9, 3-digit fields for J, and a non-digit.
        for (String mapNo : new String[]{null, "", "J5", "W50", "J61", "J00", "J50B003001", "J50X001001",
                "J50E01001", "J50J001001", "J50E0A1001"}) {
            MapNumber sheet = MapIDUtil.getMapNumber(mapNo);
            assertThat(sheet.isValid()).as(mapNo).isFalse();
            // The null geometry shows the early return left the extent unset.
            assertThat(sheet.getGeometry()).as(mapNo).isNull();
        }
    }
}

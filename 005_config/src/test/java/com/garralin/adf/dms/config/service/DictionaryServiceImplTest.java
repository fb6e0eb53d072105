/*
 * Tests DictionaryServiceImpl with mocked DAOs around one dictionary, id 7 with key landuse.
 * getDictionaryTree turns the flat rows from queryAllDictValue into a tree under a synthetic root
 * with id -1 and the dictionary key as its code, hanging values under their fatherId and sorting
 * siblings by order. addDictionaryValue puts a new value under its father with the order after the
 * current maximum. sort moves a value among its siblings and only rewrites the orders that change.
 */
package com.garralin.adf.dms.config.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garralin.adf.dms.config.dao.DmDictValueDao;
import com.garralin.adf.dms.config.dao.DmDictionaryDao;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueCreateDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueSortDTO;
import com.garralin.adf.dms.config.entity.DmDictValue;
import com.garralin.adf.dms.config.entity.DmDictionary;
import com.garralin.adf.dms.config.service.impl.DictionaryServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** Dictionaries: value trees built from the flat rows, new values placed, siblings reordered. */
class DictionaryServiceImplTest {

    private DmDictionaryDao dictionaryDao;
    private DmDictValueDao valueDao;
    private DictionaryServiceImpl service;

    @BeforeEach
    void setUp() {
        dictionaryDao = mock(DmDictionaryDao.class);
        valueDao = mock(DmDictValueDao.class);
        service = new DictionaryServiceImpl();
        ReflectionTestUtils.setField(service, "dmDictionaryDao", dictionaryDao);
        ReflectionTestUtils.setField(service, "dmDictValueDao", valueDao);

        DmDictionary dictionary = new DmDictionary();
        dictionary.setDictionaryId(7L);
        dictionary.setDictionaryKey("landuse");
        dictionary.setDictionaryName("土地利用");
        // Lookups by key and by id both return the same dictionary.
        when(dictionaryDao.selectByKey("landuse")).thenReturn(dictionary);
        when(dictionaryDao.selectByPrimaryKey(7L)).thenReturn(dictionary);
    }

    @Test
    void treeHangsValuesUnderTheirFathersInOrder() {
        // The rows arrive out of order: ids 3 and 1 are top-level with orders 1 and 0, and ids 4
        // and 5 hang under 1 with orders 1 and 0.
        when(valueDao.queryAllDictValue(7L)).thenReturn(Arrays.asList(
                value(3L, -1L, "02", 1L), value(1L, -1L, "01", 0L), value(4L, 1L, "0102", 1L), value(5L, 1L, "0101", 0L)));

        DmDictValueDTO root = service.getDictionaryTree("landuse");
        assertThat(root.getId()).isEqualTo(-1L);
        assertThat(root.getCode()).isEqualTo("landuse");
        // Siblings follow their order field, not their list position, so 01 (order 0) comes before
        // 02 (order 1).
        assertThat(root.getChildren()).extracting(DmDictValueDTO::getCode).containsExactly("01", "02");
        assertThat(root.getChildren().get(0).getChildren()).extracting(DmDictValueDTO::getCode).containsExactly("0101", "0102");
        assertThat(root.getChildren().get(1).getChildren()).isEmpty();
        // An unknown key yields null rather than an exception.
        assertThat(service.getDictionaryTree("missing")).isNull();
    }

    @Test
    void newValuesGoUnderTheirFatherAfterTheLastSibling() {
        when(valueDao.selectByPrimaryKey(1L)).thenReturn(value(1L, -1L, "01", 0L));
        // The current maximum order under father 1 is 4, so the new value should get order 5.
        when(valueDao.queryMaxOrder(7L, 1L)).thenReturn(4L);
        // The mock insert sets id 9 on the row, the way a generated key would, and the service is
        // expected to return that id.
        when(valueDao.insert(any())).thenAnswer(call -> {
            call.<DmDictValue>getArgument(0).setId(9L);
            return 1;
        });
        DmDictValueCreateDTO create = new DmDictValueCreateDTO();
        create.setDictionaryId(7L);
        create.setFatherId(1L);
        create.setCode("0103");
        create.setName("水田");

        assertThat(service.addDictionaryValue(create)).isEqualTo(9L);
        // Father 1 is at level 0, so the new value is expected at level 1.
        verify(valueDao).insert(org.mockito.ArgumentMatchers.argThat(v ->
                v.getOrder() == 5L && v.getLevel() == 1L && v.getFatherId() == 1L && "水田".equals(v.getName())));

        DmDictValueCreateDTO blank = new DmDictValueCreateDTO();
        blank.setDictionaryId(7L);
        blank.setName("空编码");
        // A value with no code is refused with this message.
        assertThatThrownBy(() -> service.addDictionaryValue(blank)).hasMessage("编码不能为空！");
    }

    @Test
    void sortMovesAValueAmongItsSiblingsAndRenumbersThem() {
        // Siblings a, b and c have orders 0, 1 and 2.
        List<DmDictValue> siblings = new ArrayList<>(Arrays.asList(value(1L, -1L, "a", 0L), value(2L, -1L, "b", 1L), value(3L, -1L, "c", 2L)));
        when(valueDao.selectByPrimaryKey(3L)).thenReturn(siblings.get(2));
        when(valueDao.queryByPid(7L, -1L)).thenReturn(siblings);

        DmDictValueSortDTO up = new DmDictValueSortDTO();
        up.setId(3L);
        // Operate 2 swaps c (order 2) with b (order 1), so c gets 1 and b gets 2, while a keeps
        // its order and is never written.
        up.setOperate(2);
        service.sort(up);
        verify(valueDao).updateOrderByPrimaryKey(3L, 1L);
        verify(valueDao).updateOrderByPrimaryKey(2L, 2L);
        verify(valueDao, never()).updateOrderByPrimaryKey(eq(1L), anyLong());

        DmDictValueSortDTO bottom = new DmDictValueSortDTO();
        bottom.setId(3L);
        // Operate 1 on c, which is already last among a and c, is refused.
        bottom.setOperate(1);
        when(valueDao.queryByPid(7L, -1L)).thenReturn(new ArrayList<>(Arrays.asList(value(1L, -1L, "a", 0L), value(3L, -1L, "c", 2L))));
        assertThatThrownBy(() -> service.sort(bottom)).hasMessage("已在最后");
    }

    /**
     * Builds a row in dictionary 7 whose name equals its code, with level 0 at the top and level 1
     * below.
     */
    private static DmDictValue value(Long id, Long fatherId, String code, Long order) {
        DmDictValue value = new DmDictValue();
        value.setId(id);
        value.setDictionaryId(7L);
        value.setFatherId(fatherId);
        value.setCode(code);
        value.setName(code);
        value.setLevel(fatherId == -1L ? 0L : 1L);
        value.setOrder(order);
        return value;
    }
}

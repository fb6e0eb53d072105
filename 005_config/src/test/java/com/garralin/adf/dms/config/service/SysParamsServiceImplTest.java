/*
 * Unit tests for SysParamsServiceImpl that run against a Mockito mock of SysParamDao, so no
 * database or Spring context is needed. Rows are built with row(), where type 1 rows act as groups
 * and type 0 rows are parameters tied to a group through groupId. The tests check four things: the
 * default group (id -1, empty key) comes first, keyword filtering ignores case, a missing default
 * group is created, and keys, group ids and delete id lists are validated.
 */
package com.garralin.adf.dms.config.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garralin.adf.dms.config.dao.SysParamDao;
import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;
import com.garralin.adf.dms.config.entity.SysParam;
import com.garralin.adf.dms.config.service.impl.SysParamsServiceImpl;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** System parameters: groups with their parameters, the default group, keyword search and key rules. */
class SysParamsServiceImplTest {

    private SysParamDao dao;
    private SysParamsServiceImpl service;

    @BeforeEach
    void setUp() {
        // A fresh mock and service are built before each test, so stubbing and verify counts never
        // carry over between tests.
        dao = mock(SysParamDao.class);
        service = new SysParamsServiceImpl();
        // The service takes its DAO by field injection, so the mock is set by reflection. The name
        // must match the private field in SysParamsServiceImpl, or setField throws.
        ReflectionTestUtils.setField(service, "sysParamDao", dao);
    }

    @Test
    void listPutsTheDefaultGroupFirstAndFiltersByKeyword() {
        // The default group comes last in the DAO rows, so the expected order proves the service
        // moves it to the front.
        when(dao.selectAll()).thenReturn(Arrays.asList(
                row(10L, 1, null, "IPMap", "IP映射"), row(11L, 0, 10L, "10.0.0.1", null),
                row(12L, 0, 10L, "tile.host", null), row(-1L, 1, null, "", "默认分组"), row(13L, 0, -1L, "title", null)));

        List<SysParamGroupDTO> groups = service.listGroupParams(null);
        assertThat(groups).extracting(SysParamGroupDTO::getKey).containsExactly("", "IPMap");
        assertThat(groups.get(1).getParams()).extracting(SysParamDTO::getGroupKey).containsOnly("IPMap");

        // "TILE" matches "tile.host" only because matching ignores case. The default group drops
        // out because its only parameter, "title", does not contain "tile".
        List<SysParamGroupDTO> found = service.listGroupParams("TILE");
        assertThat(found).hasSize(1);
        assertThat(found.get(0).getParams()).extracting(SysParamDTO::getKey).containsExactly("tile.host");
        // The default group row already exists, so nothing may be inserted.
        verify(dao, never()).insert(any());
    }

    @Test
    void aMissingDefaultGroupIsCreated() {
        // There is no id -1 row here, so the service must insert the default group and still
        // return it first; an empty keyword filters nothing.
        when(dao.selectAll()).thenReturn(Arrays.asList(row(10L, 1, null, "IPMap", "IP映射")));
        List<SysParamGroupDTO> groups = service.listGroupParams("");
        assertThat(groups).extracting(SysParamGroupDTO::getName).containsExactly("默认分组", "IP映射");
        verify(dao).insert(argThat(p -> p.getId() == -1L && p.getType() == 1 && "".equals(p.getKey())));
    }

    @Test
    void keysMustBeUniqueWithinTheirGroupAndIdsNumeric() {
        SysParam group = row(10L, 1, null, "IPMap", "IP映射");
        when(dao.selectByPrimaryKey(10L)).thenReturn(group);
        when(dao.selectByKeyGroupId("10.0.0.1", 10L)).thenReturn(row(11L, 0, 10L, "10.0.0.1", null));
        SysParamDTO duplicate = new SysParamDTO();
        duplicate.setGroupId(10L);
        duplicate.setKey("10.0.0.1");
        // The duplicate lookup is scoped by both key and group id 10.
        assertThatThrownBy(() -> service.addSysParam(duplicate)).hasMessage("此组下已存在同标识的系统参数！");

        SysParamDTO noGroup = new SysParamDTO();
        noGroup.setKey("x");
        assertThatThrownBy(() -> service.addSysParam(noGroup)).hasMessage("groupId不能为空");

        // The non-numeric "x" rejects the whole list; the valid "3,5" becomes longs in order and
        // goes to one batchDelete call.
        assertThatThrownBy(() -> service.batchDeleteSysParam("3,x")).hasMessage("id参数异常！");
        service.batchDeleteSysParam("3,5");
        verify(dao).batchDelete(Arrays.asList(3L, 5L));
    }

    /**
     * Every row gets the same value "v", since no test checks values.
     */
    private static SysParam row(Long id, int type, Long groupId, String key, String name) {
        SysParam param = new SysParam();
        param.setId(id);
        param.setType(type);
        param.setGroupId(groupId);
        param.setKey(key);
        param.setName(name);
        param.setValue("v");
        return param;
    }
}

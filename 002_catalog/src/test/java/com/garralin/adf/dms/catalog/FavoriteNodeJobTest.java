/*
 * Checks a user's favourite folders: nesting, renaming, moving and deleting, with rows read back
 * straight through the DAO. Each test logs in as a fresh user, so folders from earlier runs do not
 * interfere. A second test checks that a move to the root renumbers orders from 1 and ignores
 * another user's folders. A third covers the refusals for a duplicate name, a missing parent and a
 * move under the folder's own child.
 */
package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.garralin.adf.dms.catalog.dao.CatalogFavoriteNodeDao;
import com.garralin.adf.dms.catalog.entity.CatalogFavoriteNode;
import com.garralin.adf.dms.catalog.service.FavoriteNodeService;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * A user's favourite folders: nested folders, renames, moves and deletes.
 */
class FavoriteNodeJobTest extends CatalogTestBase {

    @Resource
    private FavoriteNodeService favoriteNodeService;
    @Resource
    private CatalogFavoriteNodeDao catalogFavoriteNodeDao;

    @Test
    void nestRenameMoveAndDeleteFolders() {
        String user = unique("user");
        login(user);
        // A null parent puts the folder at the top.
        String work = favoriteNodeService.addFavoriteFolder("work", null);
        String maps = favoriteNodeService.addFavoriteFolder("maps", work);
        String other = favoriteNodeService.addFavoriteFolder("other", null);
        favoriteNodeService.editFavoriteFolder(maps, "maps 2024");

        // maps, renamed above, is moved from work to other at position 0.
        favoriteNodeService.moveFavoriteNode(maps, other, 0);
        // The lookup by user and node gives a list, and its one row shows the new parent and the
        // new name.
        CatalogFavoriteNode moved = catalogFavoriteNodeDao.selectByNodeId(user, maps).get(0);
        assertThat(moved.getPid()).isEqualTo(other);
        assertThat(moved.getName()).isEqualTo("maps 2024");

        // a folder goes with everything below it
        assertThat(favoriteNodeService.deleteFavoriteFolder(other)).isEqualTo(2);
        // maps was moved out of work before other was deleted, so work is the only folder left.
        assertThat(catalogFavoriteNodeDao.selectByUser(user)).extracting(CatalogFavoriteNode::getNodeId).containsExactly(work);
    }

    @Test
    void reorderingAtTheRootRenumbersOnlyTheUsersOwnFavorites() {
        login(unique("other"));
        // Another user's root folder is added first, so the renumbering below must skip it.
        favoriteNodeService.addFavoriteFolder("b1", null);
        String user = unique("user");
        login(user);
        String a1 = favoriteNodeService.addFavoriteFolder("a1", null);
        String a2 = favoriteNodeService.addFavoriteFolder("a2", null);
        String a3 = favoriteNodeService.addFavoriteFolder("a3", null);
        favoriteNodeService.moveFavoriteNode(a3, null, 0);
        // Position 0 becomes order 1, and a1 and a2 shift to 2 and 3 while b1 is not counted.
        assertThat(catalogFavoriteNodeDao.selectByUser(user)).extracting(CatalogFavoriteNode::getNodeId, CatalogFavoriteNode::getOrder)
                .containsExactly(tuple(a3, 1), tuple(a1, 2), tuple(a2, 3));
    }

    @Test
    void folderRules() {
        login(unique("user"));
        String work = favoriteNodeService.addFavoriteFolder("work", null);
        String inner = favoriteNodeService.addFavoriteFolder("inner", work);
        // The same name at the same level is refused.
        assertThatThrownBy(() -> favoriteNodeService.addFavoriteFolder("work", null)).hasMessage("[work]已存在");
        assertThatThrownBy(() -> favoriteNodeService.addFavoriteFolder("x", "missing")).hasMessage("收藏文件夹不存在！");
        // Moving work under its own child inner is refused.
        assertThatThrownBy(() -> favoriteNodeService.moveFavoriteNode(work, inner, 0)).hasMessage("不允许移动到子节点下");
    }
}

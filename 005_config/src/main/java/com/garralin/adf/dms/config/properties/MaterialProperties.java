/*
 * Properties bound from keys under the "project.material" prefix: a storage mode, which stays
 * "file" unless configured, and a file path, which stays null if unset. Spring fills them through
 * the setters. The class also gives value equality, hashing and a text form over both fields.
 */
package com.garralin.adf.dms.config.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "project.material")
public class MaterialProperties {

    /** 文件存储方式 */
    private String storageMode="file";

    /** 文件存储路径 */
    private String file_path;

    public String getStorageMode() {
        return storageMode;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setStorageMode(final String storageMode) {
        this.storageMode = storageMode;
    }

    public void setFile_path(final String file_path) {
        this.file_path = file_path;
    }

    /**
     * The instanceof test rejects null and other types. The canEqual call lets a subclass refuse
     * to equal a base instance, which keeps equality symmetric. Each field is compared
     * null-safely, so two unset paths count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MaterialProperties)) {
            return false;
        }
        final MaterialProperties other = (MaterialProperties) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$storageMode = this.getStorageMode();
        final Object other$storageMode = other.getStorageMode();
        if (this$storageMode == null ? other$storageMode != null : !this$storageMode.equals(other$storageMode)) {
            return false;
        }
        final Object this$file_path = this.getFile_path();
        final Object other$file_path = other.getFile_path();
        if (this$file_path == null ? other$file_path != null : !this$file_path.equals(other$file_path)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MaterialProperties;
    }

    @Override
    public int hashCode() {
        // Computes (1*59 + h(storageMode))*59 + h(file_path), where a null field counts as 43.
        // This uses the same fields as equals, so equal objects hash alike. Example: with both
        // fields null, (59+43)*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $storageMode = this.getStorageMode();
        result = result * PRIME + (($storageMode == null) ? 43 : $storageMode.hashCode());
        final Object $file_path = this.getFile_path();
        result = result * PRIME + (($file_path == null) ? 43 : $file_path.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Unset fields print as "null".
        return "MaterialProperties(storageMode=" + this.getStorageMode() + ", file_path=" + this.getFile_path() + ")";
    }
}

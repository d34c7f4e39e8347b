/*
 * Marshal push model: a list of CloudSettingModel entries and a Long version, decoded by FieldId
 * number.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * Cloud settings pushed with the version they bring the client to.
 */
public final class CloudSettingPushModel implements Marshal
{

    @FieldId(1)
    public List<CloudSettingModel> cloudSettings;

    @FieldId(2)
    public Long latestVersion;


    @Override
    public void decode(int i, Object o)
    {
        // The List cast checks only the list type, so a wrong element type fails where elements
        // are read, not here.
        switch (i) {
            case 1:
                this.cloudSettings= (List<CloudSettingModel>) o;
                break;
            case 2:
                this.latestVersion= (Long) o;
                break;
        }
    }
}

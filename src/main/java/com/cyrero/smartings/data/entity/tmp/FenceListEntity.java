/*
 * Wraps a list of FenceEntity for the BaseListEntity interface. getListT and getFences return the
 * same list reference, which is null until setFences is called and is never copied here.
 */
package com.cyrero.smartings.data.entity.tmp;

import com.cyrero.smartings.data.entity.BaseListEntity;
import com.cyrero.smartings.data.entity.FenceEntity;

import java.util.List;

/*
 * List of fences
 */
public class FenceListEntity implements BaseListEntity<FenceEntity> {

    private List<FenceEntity> fences;

    public List<FenceEntity> getFences() {
        return fences;
    }

    public void setFences(List<FenceEntity> fences) {
        this.fences = fences;
    }

    @Override
    public List<FenceEntity> getListT() {
        return fences;
    }
}

/*
 * When invoked, fills in a FolderSpec in place, setting its name from the constructor value and
 * its asset type from the folders' content type name.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.FolderSpec

class BrandKitFolderConfigurer(private val name: String, private val folders: BrandKitFolders):
    (FolderSpec) -> Unit
{
    override fun invoke(it: FolderSpec) =
        configureFolder(it)


    private fun configureFolder(folder: FolderSpec) {
        folder.name = name
        folder.assetType = folders.contentType.name
    }
}

package fleet.backend.project

import fleet.api.AutoImportApi

/** The backend's [AutoImportApi]; the API declares no calls. */
class BackendAutoImportService : AutoImportApi
